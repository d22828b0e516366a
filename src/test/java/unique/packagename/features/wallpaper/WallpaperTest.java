package unique.packagename.features.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;

import app.core.features.policies.PoliciesTable;
import app.core.features.wallpaper.WallpaperGalleryFragment;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;

/**
 * Wallpaper chooser, opened from the settings list: the chosen picture becomes the background of all chats and is kept
 * in the policies table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class WallpaperTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void chosenPictureBecomesEveryChatsBackground() throws Exception {
		Intent next = HomeFixture.openFromSettings(WallpaperGalleryActivity.class);
		WallpaperGalleryActivity gallery = Robolectric.buildActivity(WallpaperGalleryActivity.class, next).setup().get();
		WallpaperGalleryFragment fragment = (WallpaperGalleryFragment) gallery.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);

		// a tap on a grid item chooses that picture
		Uri picture = Uri.parse("content://media/external/images/media/7");
		fragment.choose(picture);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(picture.toString(),
				new PoliciesTable().getPolicy(WallpaperGalleryFragment.GLOBAL, 0).getBackgroundImage());
	}
}

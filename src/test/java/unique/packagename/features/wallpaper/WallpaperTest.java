package unique.packagename.features.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import app.chat.BaseMessagesFragment;
import app.core.features.wallpaper.WallpaperGalleryFragment;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.features.gallery.MediaStorePictures;
import unique.packagename.home.HomeFixture;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * Wallpaper chooser, opened from the settings list: it draws the device's pictures, and the chosen one becomes the
 * background of the chats that have none of their own.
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
		MediaStorePictures.install(2);
		Intent next = HomeFixture.openFromSettings(WallpaperGalleryActivity.class);
		WallpaperGalleryActivity gallery = Robolectric.buildActivity(WallpaperGalleryActivity.class, next).setup().get();
		WallpaperGalleryFragment fragment = (WallpaperGalleryFragment) gallery.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		GridView grid = fragment.getView().findViewById(R.id.gallery_grid);
		// the device's pictures are drawn as thumbnails
		assertTrue(HomeFixture.waitFor(() -> grid.getChildCount() == 2, 5000));

		// a tap on a grid item chooses that picture
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

		// the next chat opened shows it as its background
		MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
				MessagesFragmentActivity.createIntent(gallery, SipUri.fromNumber("447700900555"), null)).setup().get();
		BaseMessagesFragment messages = (BaseMessagesFragment) chat.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertTrue(messages.messagesLayout.getBackground() instanceof BitmapDrawable);
	}
}

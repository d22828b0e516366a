package unique.packagename.features.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;

import app.core.features.gallery.MediaGalleryFragment;
import app.core.messages.attachments.AttachmentListFragment;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.events.data.FileEventData;
import unique.packagename.home.HomeFixture;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The chat gallery: with storage permission it shows the chat's media, documents and links tabs, and the documents
 * tab lists the files exchanged in that chat only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class GalleryTest {

	private static final String PEER = "447700900777";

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
	public void documentsTabListsTheChatsFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		saveFile(PEER, "report.pdf");
		saveFile("447700900888", "other.pdf");

		Intent intent = new Intent(app, GalleryActivity.class)
				.putExtra("contactnumber", PEER)
				.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewpager);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		assertEquals(3, adapter.getCount());
		assertTrue(adapter.getItem(0) instanceof MediaGalleryFragment);

		AttachmentListFragment docs = (AttachmentListFragment) adapter.getItem(1);
		pager.setCurrentItem(1);
		assertTrue(HomeFixture.waitFor(() -> docs.adapter != null && docs.adapter.getCount() == 1, 10000));
		Cursor row = (Cursor) docs.adapter.getItem(0);
		assertEquals("report.pdf", row.getString(row.getColumnIndexOrThrow("data3")));
	}

	private static void saveFile(String number, String name) {
		FileEventData file = new FileEventData();
		file.number = number;
		file.values.put("data3", name);
		file.values.put("data6", "application/pdf");
		file.save(RuntimeEnvironment.getApplication());
	}
}

package unique.packagename.features.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.callmama.rcs.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import app.core.features.gallery.MediaGalleryFragment;
import app.core.features.gallery.MediaPickFragment;
import app.core.messages.attachments.AttachmentListFragment;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.home.HomeFixture;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * The chat gallery: with storage permission it shows the chat's media, documents and links tabs, the documents tab
 * lists the files exchanged in that chat only, and the media tab draws the chat's pictures and voice notes and opens
 * them in the attachment viewer and the audio player, at the one tapped. The chat's media picker draws the device's
 * pictures and returns the picked ones.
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

	@Test
	public void linksTabShowsTheLinkUnderTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		LinkEventData.fromLink(PEER, "see https://example.com/a", "https://example.com/a").save(app);

		Intent intent = new Intent(app, GalleryActivity.class)
				.putExtra("contactnumber", PEER)
				.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewpager);
		AttachmentListFragment links = (AttachmentListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
		pager.setCurrentItem(2);
		assertTrue(HomeFixture.waitFor(() -> links.adapter != null && links.adapter.getCount() == 1, 10000));
		View row = links.adapter.getView(0, null, links.getListView());
		assertEquals("see https://example.com/a", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("https://example.com/a", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void mediaTabDrawsTheChatsPicturesAndOpensOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ImageAttachmentEventData picture = new ImageAttachmentEventData();
		picture.number = PEER;
		picture.values.put("data1", "att-1");
		picture.values.put("data3", "beach.png");
		Files.write(Paths.get(picture.getFilePath()), new byte[] { 1, 2, 3 });
		picture.save(app);

		// a tap shows the picture in the attachment viewer
		Intent viewer = tapMediaCell(1, 0);
		AttachmentViewerActivity shown = Robolectric.buildActivity(AttachmentViewerActivity.class, viewer).setup()
				.get();
		assertEquals(picture.rowId, shown.adapter.getEventAt(shown.viewPager.getCurrentItem()).rowId);
	}

	@Test
	public void pickerDrawsTheDevicesPicturesAndReturnsThePickedOne() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStorePictures.install(2);
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();
		MediaPickFragment images = (MediaPickFragment) picker.pagerAdapter.getItem(0);
		GridView grid = images.getView().findViewById(R.id.gallery_grid);
		assertTrue(HomeFixture.waitFor(() -> grid.getChildCount() == 2, 10000));

		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		images.sendButton.performClick();
		ArrayList<Uri> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("multi_uris");
		assertEquals(Collections.singletonList(Uri.parse("content://media/external/images/media/2")), picked);
	}

	@Test
	public void audioPlayerStartsAtTheTappedVoiceNote() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= 2; i++) {
			AudioAttachmentEventData note = new AudioAttachmentEventData();
			note.number = PEER;
			note.timestamp = i;
			note.values.put("data3", "note" + i + ".m4a");
			note.save(app);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getFilePath()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}

		// newest first: the first voice note is the second cell
		Intent started = tapMediaCell(2, 1);
		GalleryAudioPlayerActivity player = Robolectric.buildActivity(GalleryAudioPlayerActivity.class, started)
				.setup().get();
		assertTrue(HomeFixture.waitFor(() -> player.cursor != null, 10000));
		assertEquals("1 of 2", player.statusText.getText().toString());
		player.finish();
	}

	/** Opens the chat's gallery, waits for its media tab to draw count cells, taps the one at position. */
	private static Intent tapMediaCell(int count, int position) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent intent = new Intent(app, GalleryActivity.class)
				.putExtra("contactnumber", PEER)
				.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewpager);
		MediaGalleryFragment media = (MediaGalleryFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
		GridView grid = media.grid;
		assertTrue(HomeFixture.waitFor(() -> grid.getChildCount() == count, 10000));
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void saveFile(String number, String name) {
		FileEventData file = new FileEventData();
		file.number = number;
		file.values.put("data3", name);
		file.values.put("data6", "application/pdf");
		file.save(RuntimeEnvironment.getApplication());
	}
}

package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;

import backend.GroupChats;

import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.events.EventsContract;
import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

/**
 * The attachment composer for a group chat: a picked photo is copied in and shown as a page and a thumbnail cell
 * (with the add-more cell), gets a caption, the crop bar opens and closes, and send writes the photo's thumbnail,
 * sends it to the group with its caption and closes the composer; the photo is uploaded and reaches the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class MultiAttachmentsActivityTest {

	private GroupBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = GroupBackend.signIn("alice", "Alice");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void captionCropAndSend() throws Exception {
		final GroupChats.Group group = backend.group("Team", "alice");
		final String groupId = String.valueOf(group.id);
		Application app = RuntimeEnvironment.getApplication();
		File photo = new File(app.getCacheDir(), "picked.jpg");
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.fromFile(photo));
		FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();

		final MultiAttachmentsActivity activity = Robolectric.buildActivity(MultiAttachmentsActivity.class,
				MultiAttachmentsActivity.createIntent(chat, uris, new GcUri(groupId), 4, null, null)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.attachments.size());
		final MultiAttachmentModel model = activity.attachments.get(0);
		assertEquals(2, model.mediaType);
		assertTrue("the photo was not copied in", new File(model.fileUri.getPath()).length() > 0);
		assertEquals(1, activity.pagerAdapter.getCount());
		assertEquals(2, activity.attachmentAdapter.getItemCount());

		activity.captionView.setText("Look at this");
		assertEquals("Look at this", model.caption);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.image_crop));
		assertEquals(View.VISIBLE, activity.cropBar.getVisibility());
		activity.findViewById(R.id.crop_cancel).performClick();
		assertEquals(View.GONE, activity.cropBar.getVisibility());

		activity.findViewById(R.id.send).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue("no thumbnail", GroupBackend.waitFor(() -> new File(model.thumbUri.getPath()).length() > 0, 10000));
		assertTrue("the photo was not sent to the group", GroupBackend.waitFor(() -> {
			Cursor cursor = app.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI, null,
					"number=? AND data5=?", new String[] { groupId, "Look at this" }, null);
			if (cursor == null) {
				return false;
			}
			try {
				return cursor.getCount() == 1;
			} finally {
				cursor.close();
			}
		}, 10000));
		// the events service uploads the photo with its thumbnail, then sends it to the group
		GroupBackend.processEvents(app, "number=? AND data5=?", groupId, "Look at this");
		assertTrue("the photo did not reach the group", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				return group.messages.stream().anyMatch(message -> message.body.contains("Look at this"));
			}
		}, 15000));
	}
}

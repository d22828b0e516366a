package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.events.parsers.ChatContent;
import backend.GroupChats;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.Main;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Sending to a group from the forward/share picker: text shared from another app (ACTION_SEND: the manifest's filter
 * on the launcher takes it, the tabs screen passes it on to the share screen), a picture and a contact card shared from
 * another app and a chat message forwarded. Each is stored for the group, its factory sends it (the events service's
 * step; a picture is uploaded first) and it reaches the group at the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class ShareMessagesActivityTest {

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
	public void sharedTextGoesToTheGroup() throws Exception {
		final GroupChats.Group group = backend.group("Team", "alice");
		final Application app = RuntimeEnvironment.getApplication();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, "Meet at noon");
		share.setPackage(app.getPackageName());
		// the manifest's SEND filter leads to the launcher, which hands the share to the tabs screen;
		// the tabs screen passes it on to the share screen
		assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
		assertTrue(MyFirebaseMessagingService.PushHelpers.isShareIntent(share));
		Intent forwarded = new Intent(app, ShareMessagesActivity.class);
		MyFirebaseMessagingService.PushHelpers.copyShareIntent(share, forwarded);

		ShareMessagesActivity activity = Robolectric.buildActivity(ShareMessagesActivity.class, forwarded).setup().get();
		assertEquals("Meet at noon", activity.sharedText);
		activity.sendTargets(Collections.singletonList(
				activity.new ForwardTarget(new SipFormattedUri(String.valueOf(group.id)), 4)));

		Intent tabs = shadowOf(app).getNextStartedActivity();
		assertEquals(TabsFragmentActivity.class.getName(), tabs.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// the message is stored for the group; the events service sends it (sendMessage)
		assertTrue("the message was not stored", processedOnce(app, "type=4 AND subtype=0 AND number=? AND data1 LIKE ?",
				String.valueOf(group.id), "%Meet at noon%"));
		assertTrue("the shared text did not reach the group", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				for (GroupChats.Message message : group.messages) {
					if (message.subtype == 0 && message.body.contains("Meet at noon")) {
						return true;
					}
				}
				return false;
			}
		}, 15000));
	}

	@Test
	public void sharedPictureIsUploadedForTheGroup() throws Exception {
		final GroupChats.Group group = backend.group("Team", "alice");
		final Application app = RuntimeEnvironment.getApplication();
		// another app's picture, outside this app's data
		File photo = File.createTempFile("shared", ".jpg");
		photo.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));

		ShareMessagesActivity activity = Robolectric.buildActivity(ShareMessagesActivity.class, share).setup().get();
		activity.sendTargets(Collections.singletonList(
				activity.new ForwardTarget(new SipFormattedUri(String.valueOf(group.id)), 4)));
		// stored for the group; the events service uploads it with its thumbnail and sends it
		assertTrue("the picture was not stored", processedOnce(app, "type=4 AND subtype=2 AND number=?", String.valueOf(group.id)));
		assertTrue("the shared picture did not reach the group", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				return group.messages.stream().anyMatch(message -> message.body.contains(ChatContent.tag(ChatContent.IMAGE)));
			}
		}, 15000));
	}

	@Test
	public void sharedContactCardKeepsItsNameAndNumber() throws Exception {
		final GroupChats.Group group = backend.group("Team", "alice");
		File card = File.createTempFile("shared", ".vcf");
		card.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(card)) {
			out.write("BEGIN:VCARD\nVERSION:3.0\nFN:Gil Guide\nTEL;TYPE=CELL:+447700900899\nEND:VCARD\n".getBytes("UTF-8"));
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/x-vcard");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(card));

		ShareMessagesActivity activity = Robolectric.buildActivity(ShareMessagesActivity.class, share).setup().get();
		activity.sendTargets(Collections.singletonList(
				activity.new ForwardTarget(new SipFormattedUri(String.valueOf(group.id)), 4)));
		final Application app = RuntimeEnvironment.getApplication();
		assertTrue("the card was not stored", processedOnce(app, "type=4 AND subtype=5 AND number=?", String.valueOf(group.id)));
		// the card's lines are kept, so the card sent to the group carries its name and number
		assertTrue("the shared card did not reach the group with its name and number", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				return group.messages.stream().anyMatch(message -> message.body.contains(ChatContent.tag(ChatContent.VCARD))
						&& message.body.contains("\"name\":\"Gil Guide\"")
						&& message.body.contains("\"number\":\"+447700900899\""));
			}
		}, 15000));
	}

	@Test
	public void forwardedMessageGoesToTheGroup() throws Exception {
		final GroupChats.Group group = backend.group("Team", "alice");
		final Application app = RuntimeEnvironment.getApplication();
		ArrayList<EventData> messages = new ArrayList<>();
		messages.add(MessageEventData.create("447700900777", "Forward me"));

		ForwardMessagesActivity activity = Robolectric
				.buildActivity(ForwardMessagesActivity.class, ForwardMessagesActivity.createIntent(app, messages))
				.setup().get();
		assertEquals(1, activity.messages.size());
		assertEquals("Forward to", activity.getSupportActionBar().getTitle().toString());
		activity.sendTargets(Collections.singletonList(
				activity.new ForwardTarget(new SipFormattedUri(String.valueOf(group.id)), 4)));
		assertTrue(activity.isFinishing());

		// a plain message forwarded to a group becomes a group message; the events service sends it
		assertTrue("the forwarded message was not stored", processedOnce(app, "type=4 AND subtype=0 AND number=? AND data1 LIKE ?",
				String.valueOf(group.id), "%Forward me%"));
		assertTrue("the forwarded message did not reach the group", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				for (GroupChats.Message message : group.messages) {
					if (message.subtype == 0 && message.body.contains("Forward me")) {
						return true;
					}
				}
				return false;
			}
		}, 15000));
	}

	/** Waits until the events service's step has processed one stored event that matches. */
	private static boolean processedOnce(Application app, String selection, String... args) throws InterruptedException {
		return GroupBackend.waitFor(() -> {
			try {
				return GroupBackend.processEvents(app, selection, args) == 1;
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}, 10000);
	}
}

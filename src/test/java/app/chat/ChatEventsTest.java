package app.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.account.AccountAuthenticator;
import app.sip.SipManager2;
import backend.ChatHistory;
import backend.SipEndpoints;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import app.attachment.events.EventFactoryRegistry;
import app.events.ThreadsContract;
import events.sync2.EventsSyncAdapter;
import n.a.attachment.AttachmentUploader;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.home.HomeFixture;

/**
 * The chat jobs over the events store and the backend stand-in: a message kept in the events provider and read back
 * by its factory, the history sync bringing a received message and its thread, the thread list showing the thread,
 * a message sent over SIP reaching the peer's history and coming back confirmed, and an attachment uploaded and
 * downloaded again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class ChatEventsTest {

	private static final String PEER = "447700900555";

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
	public void messageIsStoredAndReadBackByItsFactory() {
		Application app = RuntimeEnvironment.getApplication();
		MessageEventData message = MessageEventData.create(PEER, "hello there");
		message.confirmationId = "cid-1";
		assertNotNull(message.save(app, true));

		Cursor cursor = app.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, "conf_id=?", new String[] { "cid-1" }, null);
		assertNotNull(cursor);
		assertTrue(cursor.moveToFirst());
		IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
		EventData read = factory.fromCursor(cursor);
		cursor.close();
		assertTrue(read instanceof MessageEventData);
		assertEquals("hello there", read.getContent());
		assertEquals(PEER, read.number);
		assertTrue(read.isOutgoing());
		assertEquals(1, factory.queryAll(app.getContentResolver(), read).size());
	}

	@Test
	public void syncBringsReceivedMessageAndItsThread() {
		Application app = RuntimeEnvironment.getApplication();
		fixture.state.createAccount(PEER, "peer-pass", PEER, "Peer Person");
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[ID:m42]hi from the peer", System.currentTimeMillis());

		Account account = AccountAuthenticator.getAccount(app);
		new EventsSyncAdapter(app, true).onPerformSync(account, new Bundle(), "com.callmama.rcs.db.provider", null,
				new SyncResult());

		Cursor cursor = app.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, "conf_id=?", new String[] { "m42" }, null);
		assertNotNull(cursor);
		assertTrue("received message not synced", cursor.moveToFirst());
		EventData received = new EventData(cursor);
		cursor.close();
		assertEquals("hi from the peer", received.getContent());
		assertEquals(PEER, received.number);
		assertTrue(received.isIncoming());
		assertTrue(received.isNew());

		Cursor threads = app.getContentResolver().query(ThreadsContract.THREADS_URI, ThreadsContract.THREADS_PROJECTION,
				"th_number=?", new String[] { PEER }, null);
		assertNotNull(threads);
		assertTrue("thread not stored", threads.moveToFirst());
		ThreadData thread = new ThreadData(threads, 0);
		threads.close();
		assertEquals("Peer Person", thread.name);
	}

	@Test
	public void threadListShowsTheChat() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MessageEventData message = MessageEventData.create(PEER, "listed message");
		message.save(app, true);
		new ThreadData("Listed Peer", PEER, 3).syncCurrent(app, false);

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MsgThreadsFragment fragment = new MsgThreadsFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue("thread not listed", HomeFixture.waitFor(() -> fragment.adapter.getCount() == 1, 5000));
	}

	@Test
	public void sentMessageReachesThePeerAndIsConfirmed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PJSIPWrapper.setRegistrar(new SipEndpoints(fixture.state));
		fixture.state.createAccount(PEER, "peer-pass", PEER, "Peer Person");
		// as when the app comes to the foreground signed in
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));

		MessageEventData message = MessageEventData.create(PEER, "ping over SIP");
		message.save(app, false);
		IEventFactory factory = EventFactoryRegistry.getFactory(message.getType(), message.subtype);
		Thread sender = new Thread(() -> factory.dispatchIncoming(app, message));
		sender.start();
		sender.join(10000);

		assertFalse("still sending", sender.isAlive());
		assertEquals(EventData.STATE_SENT, message.state);
		assertNotNull(message.confirmationId);
		assertTrue("not in the peer's history", HomeFixture.waitFor(() -> {
			for (ChatHistory.Event event : fixture.state.chats.list(PEER, HomeFixture.LOGIN)) {
				if (event.direction == 1 && event.content.equals("ping over SIP")
						&& message.confirmationId.equals(event.confirmationId)) {
					return true;
				}
			}
			return false;
		}, 5000));
		// the server's "~[CONF:id]" raises the stored message to delivered
		assertTrue("no delivery receipt", HomeFixture.waitFor(() -> {
			Cursor cursor = app.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION, "conf_id=?", new String[] { message.confirmationId }, null);
			boolean delivered = false;
			if (cursor != null && cursor.moveToFirst()) {
				EventData stored = new EventData(cursor);
				delivered = stored.isOutgoing() && "ping over SIP".equals(stored.getContent()) && stored.status >= 2;
			}
			if (cursor != null) {
				cursor.close();
			}
			return delivered;
		}, 10000));
	}

	@Test
	public void attachmentIsUploadedAndDownloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File source = new File(app.getCacheDir(), "photo.jpg");
		byte[] content = "not really a jpeg, but bytes".getBytes(StandardCharsets.UTF_8);
		Files.write(source.toPath(), content);
		ImageAttachmentEventData image = new ImageAttachmentEventData();
		image.number = PEER;

		AttachmentUploader.UploadResult uploaded = AttachmentUploader.uploadAttachment(source.getPath(), PEER,
				"image/jpeg", null, image, app);
		assertTrue("upload failed: " + uploaded.body, uploaded.body.length() > 3);

		File target = new File(app.getCacheDir(), "downloaded.jpg");
		AttachmentDownloader.DownloadResult downloaded = new AttachmentDownloader(app, AttachmentDownloader.Type.ORIG,
				target.getPath(), uploaded.body, image).executeSync();
		assertEquals(200, (int) downloaded.statusCode);
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		assertFalse(fixture.logged("no such attachment"));
	}
}

package app.starred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import app.callutil.DateFormatter;
import app.chat.BaseMessagesFragment;
import app.chat.attachment.EntryItem;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.events.data.EventData;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.home.HomeFixture;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.settings.SettingsActivity;

/**
 * Job 6 of the chat: a message starred from the chat's message menu listed under the settings' starred messages,
 * and the message info of a sent message showing when it was delivered and read, as /history getMessageInfo tells
 * (the server's zoneless times read as the device's wall-clock times).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class MessageInfoAndStarredTest {

	private static final String PEER = "447700900777";

	private final TimeZone defaultZone = TimeZone.getDefault();
	private HomeFixture fixture;
	private Application app;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.createAccount(PEER, "peer-pass", PEER, "Star Peer");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(defaultZone);
		fixture.stop();
	}

	@Test
	public void starredMessageIsListed() throws Exception {
		long now = System.currentTimeMillis();
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[ID:s1]not this one", now - 2000);
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[ID:s2]keep this one", now - 1000);
		BaseMessagesFragment chat = openChat(2);

		ActionMode mode = select(chat, rowOf(chat, "keep this one"));
		assertNotNull("no star item", mode.getMenu().findItem(16));
		mode.getMenu().performIdentifierAction(16, 0);
		// the next sync tells the server (the events service may be syncing at the same time)
		assertTrue(HomeFixture.waitFor(() -> {
			HomeFixture.syncEvents();
			return fixture.state.chats.findByConfirmationId(HomeFixture.LOGIN, "s2").starred;
		}, 5000));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceActivity.Header starred = null;
		for (PreferenceActivity.Header header : settings.headers) {
			if (header.id == R.id.headerStarred) {
				starred = header;
			}
		}
		settings.onHeaderClick(starred, settings.headers.indexOf(starred));
		Intent next = HomeFixture.nextStartedActivity(5000);
		assertEquals(StarredMessagesActivity.class.getName(), next.getComponent().getClassName());
		StarredMessagesActivity list = Robolectric.buildActivity(StarredMessagesActivity.class, next).setup().get();
		StarredMessagesFragment fragment = (StarredMessagesFragment) list.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertTrue("starred message not listed", HomeFixture.waitFor(() -> fragment.adapter.getCount() == 1, 5000));
		ListView rows = fragment.getListView();
		EntryItem.EntryViewHolder holder = (EntryItem.EntryViewHolder) fragment.adapter.getView(0, null, rows).getTag();
		assertEquals("keep this one", holder.data.getContent());
	}

	@Test
	public void messageInfoShowsDeliveredAndRead() throws Exception {
		// a device away from UTC: the times the server writes are read in the device's zone
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		long now = System.currentTimeMillis() / 1000 * 1000;
		fixture.state.chats.recordMessage(HomeFixture.LOGIN, PEER, "~[ID:info1]are you there?", now - 60000);
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[CONF:info1]", now - 50000);
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[READ:info1]", now - 40000);
		BaseMessagesFragment chat = openChat(1);

		ActionMode mode = select(chat, 0);
		mode.getMenu().performIdentifierAction(128, 0);
		Intent next = HomeFixture.nextStartedActivity(5000);
		assertEquals(EventDetailsActivity.class.getName(), next.getComponent().getClassName());
		EventDetailsActivity info = Robolectric.buildActivity(EventDetailsActivity.class, next).setup().get();
		TextView delivered = info.findViewById(R.id.messages_info_delivered_date);
		TextView read = info.findViewById(R.id.messages_info_read_date);
		assertTrue("no delivery time shown", HomeFixture.waitFor(() -> delivered.getText().length() > 0, 5000));
		assertTrue("no read time shown", HomeFixture.waitFor(() -> read.getText().length() > 0, 5000));
		assertEquals(DateFormatter.format(app, new Date(now - 50000)), delivered.getText().toString());
		assertEquals(DateFormatter.format(app, new Date(now - 40000)), read.getText().toString());
		assertTrue(fixture.logged("getMessageInfo"));
	}

	/** The history synced and the chat with the peer opened, showing count messages. */
	private BaseMessagesFragment openChat(int count) throws Exception {
		HomeFixture.syncEvents();
		MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
				MessagesFragmentActivity.createIntent(app, SipUri.fromNumber(PEER), null)).setup().get();
		BaseMessagesFragment chat = (BaseMessagesFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertTrue("chat not shown", HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == count, 5000));
		return chat;
	}

	private static int rowOf(BaseMessagesFragment chat, String text) {
		for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
			Cursor cursor = (Cursor) chat.messageAdapter.getItem(i);
			if (text.equals(new EventData(cursor).getContent())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A long press on the row: the chat's message menu for it. */
	private static ActionMode select(BaseMessagesFragment chat, int position) {
		ListView list = chat.getListView();
		list.setItemChecked(position, true);
		shadowOf(Looper.getMainLooper()).idle();
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertNotNull("no message menu", mode);
		return mode;
	}
}

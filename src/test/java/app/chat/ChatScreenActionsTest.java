package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.callmama.rcs.R;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.nio.file.Files;

import app.sip.SipManager2;
import backend.ChatHistory;
import backend.SipEndpoints;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.home.HomeFixture;
import unique.packagename.registration.RegistrationFlow;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The one-to-one chat opened from the messages tab, as a user works it against the stand-ins: the message menu (a
 * long press) replies, copies, forwards through the forward picker and deletes, the chat menu deletes the chat; the
 * compose panel's emoticons and voice notes; the peer's name, presence and typing in the header and the in-chat search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class ChatScreenActionsTest {

	private static final String PEER = "447700900701";
	private static final String OTHER = "447700900702";

	private HomeFixture fixture;
	private Application app;
	private long firstTime;
	private MessagesFragmentActivity activity;
	private BaseMessagesFragment chat;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.createAccount(PEER, "peer-pass", PEER, "Chat Peer");
		fixture.state.createAccount(OTHER, "other-pass", OTHER, "Other Peer");
		app = RuntimeEnvironment.getApplication();
		PJSIPWrapper.setRegistrar(new SipEndpoints(fixture.state));
		// the events services start once per process (static flags): each test starts the app afresh
		EventsSyncService.started = false;
		ConnectivitySyncService.started = false;
		long now = System.currentTimeMillis();
		firstTime = now - 5000;
		fixture.state.chats.recordMessage(OTHER, HomeFixture.LOGIN, "~[ID:o1]other thread", now - 6000);
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[ID:c1]first from peer", firstTime);
		fixture.state.chats.recordMessage(PEER, HomeFixture.LOGIN, "~[ID:c2]second from peer :-)", now - 4000);
		HomeFixture.syncEvents();

		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
				new Intent(app, TabsFragmentActivity.class).putExtra(TabsFragmentActivity.EXTRA_START_TAB,
						TabsFragmentActivity.Tabs.TAB_MESSAGES.value)).setup().get();
		// as when the app comes to the foreground signed in
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		MsgThreadsFragment threads = (MsgThreadsFragment) tabs.pagerAdapter
				.getPageFragment(TabsFragmentActivity.Tabs.TAB_MESSAGES.value);
		assertTrue("threads not listed", HomeFixture.waitFor(() -> threads.adapter.getCount() == 2, 5000));
		click(threads.getListView(), rowOf(threads.adapter, e -> PEER.equals(e.number)));
		Intent next = HomeFixture.nextStartedActivity(3000);
		activity = Robolectric.buildActivity(MessagesFragmentActivity.class, next).setup().get();
		chat = (BaseMessagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue("chat not shown", HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == 2, 5000));
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void messageMenuRepliesCopiesForwardsAndDeletes() throws Exception {
		select(chat, textRow("first from peer")).getMenu().performIdentifierAction(512, 0);
		assertEquals(View.VISIBLE, chat.replayContainer.getVisibility());
		chat.messageInput.setText("my answer");
		chat.sendButton.performClick();
		assertEquals(View.GONE, chat.replayContainer.getVisibility());
		assertTrue("reply not received", RegistrationFlow.waitForAdvancing(() -> received(PEER, "~[RE:c1]my answer") != null, 15000));

		assertTrue(HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == 3, 5000));
		ActionMode mode = select(chat, textRow("my answer"));
		mode.getMenu().performIdentifierAction(8, 0);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("my answer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		select(chat, textRow("first from peer")).getMenu().performIdentifierAction(256, 0);
		Intent next = HomeFixture.nextStartedActivity(3000);
		ForwardMessagesActivity forward = Robolectric.buildActivity(ForwardMessagesActivity.class, next).setup().get();
		MsgThreadsFragment recent = (MsgThreadsFragment) forward.pickers.get(0);
		assertTrue(HomeFixture.waitFor(() -> recent.adapter.getCount() == 2, 5000));
		assertEquals(View.GONE, forward.shareButton.getVisibility());
		click(recent.getListView(), rowOf(recent.adapter, e -> OTHER.equals(e.number)));
		assertEquals("nothing to forward with", View.VISIBLE, forward.shareButton.getVisibility());
		forward.shareButton.performClick();
		assertTrue("not forwarded", RegistrationFlow.waitForAdvancing(() -> received(OTHER, "first from peer") != null, 15000));

		select(chat, textRow("first from peer")).getMenu().performIdentifierAction(4, 0);
		assertTrue(HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == 2, 5000));
		assertTrue("not deleted on the server", HomeFixture.waitFor(() -> {
			HomeFixture.syncEvents();
			return fixture.state.chats.findByConfirmationId(HomeFixture.LOGIN, "c1").deleted;
		}, 5000));

		shadowOf(activity).clickMenuItem(R.id.action_messages_delete);
		assertTrue("chat not deleted", HomeFixture.waitFor(() -> chat.messageAdapter.getCount() == 0, 5000));
	}

	@Test
	public void composePanelSendsEmoticonsAndVoiceNotes() throws Exception {
		CharSequence received = rowText(textRow("second from peer :-)")).getText();
		assertTrue("emoticon not drawn", received instanceof Spanned
				&& ((Spanned) received).getSpans(0, received.length(), ImageSpan.class).length == 1);

		chat.messageInput.requestFocus();
		chat.picoCandyButton.performClick();
		assertEquals(View.VISIBLE, chat.emotIconsPicker.getVisibility());
		View icon = ((LinearLayout) chat.emotIconsPicker.getChildAt(0)).getChildAt(0);
		icon.performClick();
		String emoticon = (String) icon.getTag();
		assertEquals(emoticon, chat.messageInput.getText().toString());
		chat.picoCandyButton.performClick();
		assertEquals(View.GONE, chat.emotIconsPicker.getVisibility());
		chat.picoCandyButton.performClick();
		assertEquals(View.VISIBLE, chat.emotIconsPicker.getVisibility());
		chat.sendButton.performClick();
		assertTrue("emoticon not received", RegistrationFlow.waitForAdvancing(() -> received(PEER, emoticon) != null, 15000));

		// a voice note: held down, the microphone writes the file, released after a second
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long down = SystemClock.uptimeMillis();
		chat.voiceRecordButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, chat.recordProgressContainer.getVisibility());
		Files.write(chat.voiceRecorder.outputFile.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		Thread.sleep(1100);
		chat.voiceRecordButton.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue("voice note not received", RegistrationFlow.waitForAdvancing(() -> {
			for (ChatHistory.Event event : fixture.state.chats.list(PEER, HomeFixture.LOGIN)) {
				if (event.direction == 1 && event.subtype == 4) {
					return true;
				}
			}
			return false;
		}, 15000));
		assertTrue(fixture.logged("attachment att"));
		// the upload's last progress reads as an upload to the peer
		assertEquals(app.getString(R.string.uploading) + " " + app.getString(R.string.att_type_audio) + " 100%/100% to Chat Peer",
				chat.httpInfoText.getText().toString());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headerShowsPresenceAndSearchFindsEarlierMessage() throws Exception {
		assertEquals("Chat Peer", activity.headerView.titleView.getText().toString());
		// the name has room beside the call actions, and there is one back arrow (the toolbar's)
		TextView title = activity.headerView.titleView;
		assertTrue("name has no room: " + title.getWidth(), title.getWidth() >= title.getPaint().measureText("Chat Peer") * 0.75f);
		assertFalse(activity.headerView.backView.isShown());
		PJSIPWrapper.publishPresence("sip:" + PEER + "@127.0.0.1", 2, "", 0L);
		assertTrue("presence not shown", HomeFixture.waitFor(() -> app.getString(R.string.presence_online)
				.contentEquals(activity.headerView.presenceView.getText()), 5000));

		// the peer's typing INFO shows in the header, its stop hides it again
		String typing = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>%s</typing_state></info>";
		PJSIPWrapper.receiveInfo("sip:" + PEER + "@127.0.0.1", String.format(typing, "start"));
		assertTrue("typing not shown", HomeFixture.waitFor(() -> activity.headerView.typingView.isShown(), 5000));
		PJSIPWrapper.receiveInfo("sip:" + PEER + "@127.0.0.1", String.format(typing, "stop"));
		assertTrue("typing not hidden", HomeFixture.waitFor(() -> !activity.headerView.typingView.isShown(), 5000));

		shadowOf(activity).clickMenuItem(R.id.action_messages_search);
		shadowOf(Looper.getMainLooper()).idle();
		BaseMessagesFragment.SearchActionCallback search = (BaseMessagesFragment.SearchActionCallback) chat.searchCallback;
		assertNotNull("no search bar", search.searchInput);
		search.searchInput.setText("first");
		assertEquals("first", chat.highlightState.label);
		search.onSearchMenuAction(R.id.menu_search_prev);
		assertTrue("not found", HomeFixture.waitFor(() -> chat.searchTimestamp == firstTime, 5000));
		search.searchInput.setText("nowhere");
		search.onSearchMenuAction(R.id.menu_search_prev);
		// the search runs in a loader: nothing found, it says so and keeps no position
		String notFound = app.getString(R.string.messages_search_highlight_error);
		assertTrue("no not-found notice", HomeFixture.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(-1L, chat.searchTimestamp);
	}

	/** The peer's copy of a message it received from the account, or null. */
	private ChatHistory.Event received(String peer, String content) {
		for (ChatHistory.Event event : fixture.state.chats.list(peer, HomeFixture.LOGIN)) {
			if (event.direction == 1 && event.content.equals(content)) {
				return event;
			}
		}
		return null;
	}

	private TextView rowText(int position) {
		View row = chat.messageAdapter.getView(position, null, chat.getListView());
		return row.findViewById(R.id.messages_list_row_text);
	}

	private int textRow(String text) {
		return rowOf(chat.messageAdapter, e -> text.equals(e.getContent()));
	}

	private static int rowOf(android.widget.Adapter adapter, java.util.function.Predicate<EventData> which) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (which.test(new EventData((Cursor) adapter.getItem(i)))) {
				return i;
			}
		}
		throw new AssertionError("no such row");
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on the row: the message menu for it. */
	private static ActionMode select(BaseMessagesFragment chat, int position) {
		ListView list = chat.getListView();
		list.clearChoices();
		list.setItemChecked(position, true);
		shadowOf(Looper.getMainLooper()).idle();
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertNotNull("no message menu", mode);
		return mode;
	}
}

package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.ListView;

import java.time.Duration;
import java.util.Date;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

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

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import app.sip.SipManager2;
import app.core.features.policies.PoliciesTable;
import backend.ChatHistory;
import backend.SipEndpoints;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.home.HomeFixture;
import unique.packagename.registration.RegistrationFlow;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipMessagesManager;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The messages tab's thread menu (a long press selects threads): mark read (the senders get read receipts over SIP),
 * mute and send by e-mail; archive, the archived chats screen and unarchive, delete (the sync tells the backend
 * stand-in's history); the search box lists the messages that hold the query.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class MsgThreadsActionsTest {

	private static final String ANN = "447700900601";
	private static final String BOB = "447700900602";

	private HomeFixture fixture;
	private Application app;
	private MsgThreadsFragment threads;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.createAccount(ANN, "ann-pass", ANN, "Ann Peer");
		fixture.state.createAccount(BOB, "bob-pass", BOB, "Bob Peer");
		app = RuntimeEnvironment.getApplication();
		PJSIPWrapper.setRegistrar(new SipEndpoints(fixture.state));
		// the events services start once per process (static flags): each test starts the app afresh
		EventsSyncService.started = false;
		ConnectivitySyncService.started = false;
		long now = System.currentTimeMillis();
		fixture.state.chats.recordMessage(ANN, HomeFixture.LOGIN, "~[ID:a1]hello from ann", now - 3000);
		fixture.state.chats.recordMessage(BOB, HomeFixture.LOGIN, "~[ID:b1]hello from bob", now - 2000);
		HomeFixture.syncEvents();
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
				new Intent(app, TabsFragmentActivity.class).putExtra(TabsFragmentActivity.EXTRA_START_TAB,
						TabsFragmentActivity.Tabs.TAB_MESSAGES.value)).setup().get();
		// as when the app comes to the foreground signed in
		VippieApplication.triggerRegister();
		assertTrue("not registered", HomeFixture.waitFor(SipManager2::isRegistered, 15000));
		threads = (MsgThreadsFragment) tabs.pagerAdapter.getPageFragment(TabsFragmentActivity.Tabs.TAB_MESSAGES.value);
		assertTrue("threads not listed", HomeFixture.waitFor(() -> threads.adapter.getCount() == 2, 5000));
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void threadsAreMarkedReadMutedAndMailed() throws Exception {
		ActionMode mode = select(threads, 0, 1);
		mode.getMenu().performIdentifierAction(3, 0);
		// the senders are told ("~[READ:id]")
		assertTrue("no read receipts", RegistrationFlow.waitForAdvancing(
				() -> fixture.state.chats.findByConfirmationId(ANN, "a1").status == 3
						&& fixture.state.chats.findByConfirmationId(BOB, "b1").status == 3, 10000));

		mode = select(threads, 0, 1);
		assertNotNull("no mute item", mode.getMenu().findItem(2));
		assertNull("read threads still offer mark read", mode.getMenu().findItem(3));
		mode.getMenu().performIdentifierAction(2, 0);
		HomeFixture.waitFor(() -> threads.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG") != null, 2000);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) threads.getChildFragmentManager()
				.findFragmentByTag("MUTE_DIALOG_TAG")).getDialog();
		ListView periods = dialog.findViewById(R.id.list_view);
		periods.performItemClick(periods.getChildAt(1), 1, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("not muted", HomeFixture.waitFor(() -> new PoliciesTable().getPolicy(ANN, 0).isMuted()
				&& new PoliciesTable().getPolicy(BOB, 0).isMuted(), 2000));
		// muted threads offer unmute
		mode = select(threads, rowOf(threads, ANN));
		assertNotNull(mode.getMenu().findItem(1));

		mode.getMenu().performIdentifierAction(7, 0);
		Intent chooser = HomeFixture.nextStartedActivity(3000);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ann Peer: hello from ann"));
	}

	@Test
	public void mutedGroupThreadOffersUnmute() throws Exception {
		GroupChatEventData message = new GroupChatEventData();
		message.number = "9001";
		message.direction = EventData.DIRECTION_INCOMING;
		message.setValue("data1", "hello team");
		assertNotNull(message.save(app, true));
		assertTrue("group thread not listed", HomeFixture.waitFor(() -> threads.adapter.getCount() == 3, 5000));
		Policy policy = new PoliciesTable().getPolicy("9001", 1);
		policy.muteDate = new Date(System.currentTimeMillis() + 3600000L);
		policy.save();

		ActionMode mode = select(threads, rowOf(threads, "9001"));
		assertNotNull("no unmute for the muted group", mode.getMenu().findItem(1));
	}

	@Test
	public void archivedThreadMovesToTheArchiveAndDeletedThreadGoes() throws Exception {
		ActionMode mode = select(threads, rowOf(threads, ANN));
		mode.getMenu().performIdentifierAction(5, 0);
		assertTrue("archived thread still listed", HomeFixture.waitFor(() -> threads.adapter.getCount() == 1, 5000));
		assertTrue("not archived on the server", HomeFixture.waitFor(() -> {
			HomeFixture.syncEvents();
			return archivedOnServer(ANN);
		}, 5000));

		shadowOf(threads.getActivity()).clickMenuItem(R.id.action_show_archived);
		Intent next = HomeFixture.nextStartedActivity(3000);
		assertEquals(ArchivedEventsActivity.class.getName(), next.getComponent().getClassName());
		ArchivedEventsActivity archive = Robolectric.buildActivity(ArchivedEventsActivity.class, next).setup().get();
		MsgThreadsFragment archived = (MsgThreadsFragment) archive.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertTrue("archived thread not shown", HomeFixture.waitFor(() -> archived.adapter.getCount() == 1, 5000));
		select(archived, 0).getMenu().performIdentifierAction(6, 0);
		assertTrue(HomeFixture.waitFor(() -> archived.adapter.getCount() == 0 && threads.adapter.getCount() == 2, 5000));

		select(threads, rowOf(threads, BOB)).getMenu().performIdentifierAction(4, 0);
		assertTrue("deleted thread still listed", HomeFixture.waitFor(() -> threads.adapter.getCount() == 1, 5000));
		assertTrue("not deleted on the server", HomeFixture.waitFor(() -> {
			HomeFixture.syncEvents();
			return fixture.state.chats.findByConfirmationId(HomeFixture.LOGIN, "b1").deleted;
		}, 5000));
		assertFalse(archivedOnServer(ANN));
	}

	@Test
	public void searchListsTheMatchingMessages() throws Exception {
		// the user types in the search box of the messages tab: its four loaders finish in any order
		MenuItem search = ((Toolbar) threads.getActivity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		search.expandActionView();
		shadowOf(Looper.getMainLooper()).idle();
		((SearchView) search.getActionView()).setQuery("hello", false);
		assertTrue("the messages are not found", HomeFixture.waitFor(
				() -> threads.searchFragment.adapter != null && threads.searchFragment.adapter.getCount() == 2, 10000));
	}

	@Test
	public void typingOutlastsTheFirstTimeoutWhenThePeerTypesAgain() {
		SipMessagesManager messages = ((SipManager) VippieApplication.getSipManager()).messagesManager;
		typingStarts(ANN);
		assertTrue("typing not recorded", messages.typingStates.containsKey(ANN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		typingStarts(ANN);
		// 14 s after the first start, 4 s after the second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue("typing ended by the first start's timeout", messages.typingStates.containsKey(ANN));
		// 13 s after the last start it is over
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(messages.typingStates.containsKey(ANN));
	}

	/** The peer's SIP INFO "typing started", broadcast as the SIP stack does. */
	private void typingStarts(String peer) {
		app.sendBroadcast(new Intent("com.callmama.rcs.SIP_INFO_MSG").setPackage(app.getPackageName())
				.putExtra("EXTRA_URI", "sip:" + peer + "@127.0.0.1").putExtra("EXTRA_SIP_INFO_BODY",
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean archivedOnServer(String peer) {
		for (ChatHistory.ThreadFlag flag : fixture.state.chats.threads(HomeFixture.LOGIN)) {
			if (flag.peer.equals(peer)) {
				return flag.archived;
			}
		}
		return false;
	}

	private static int rowOf(MsgThreadsFragment list, String number) {
		for (int i = 0; i < list.adapter.getCount(); i++) {
			if (number.equals(new EventData((Cursor) list.adapter.getItem(i)).number)) {
				return i;
			}
		}
		throw new AssertionError("no thread " + number);
	}

	/** A long press on the rows: the thread menu for them. */
	private static ActionMode select(MsgThreadsFragment list, int... positions) {
		ListView view = list.getListView();
		view.clearChoices();
		for (int position : positions) {
			view.setItemChecked(position, true);
		}
		shadowOf(Looper.getMainLooper()).idle();
		ActionMode mode = ReflectionHelpers.getField(view, "mChoiceActionMode");
		assertNotNull("no thread menu", mode);
		return mode;
	}
}

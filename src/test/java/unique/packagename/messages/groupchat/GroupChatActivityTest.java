package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import app.core.chat.group.GroupChatThreadStore;
import app.core.http.HttpActionTask;
import app.sip.SipManager2;
import backend.GroupChats;
import backend.SipEndpoints;
import chat.http.action.ConferenceCancelRequest;
import chat.http.action.ConferenceInvite;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.messages.GroupChatActivity;

/**
 * The group chat screen against the backend: the group read from the server (subject in the header, the join panel
 * while a member is on the group call), a member's typing shown under the subject, the group info opened from
 * the menu, and a member's message arriving over SIP confirmed to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class GroupChatActivityTest {

	private GroupBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = GroupBackend.signIn("alice", "Alice");
		backend.addAccount("bob", "Bob");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void groupChatShowsGroupCallAndTyping() throws Exception {
		GroupChats.Group group = backend.group("Team", "alice", "bob");
		synchronized (backend.state) {
			GroupChats.CallLeg leg = new GroupChats.CallLeg("bob", "pid-bob");
			leg.connected = true;
			group.call.put("bob", leg);
		}
		final String groupId = String.valueOf(group.id);
		Application app = RuntimeEnvironment.getApplication();

		final GroupChatActivity activity = Robolectric
				.buildActivity(GroupChatActivity.class, GroupChatActivity.createIntent(app, groupId)).setup().get();
		assertEquals(groupId, activity.groupId);
		assertTrue("the group was not read", GroupBackend.waitFor(
				() -> "Team".contentEquals(activity.actionBarView.titleView.getText()), 10000));
		assertTrue("no join panel for the running group call",
				GroupBackend.waitFor(() -> activity.conferencePanel.getVisibility() == View.VISIBLE, 10000));
		assertTrue(activity.mediaActive);

		activity.onUriReady(SipUri.fromNumber("bob"),
				"<typing_state>start</typing_state><group_id>" + groupId + "</group_id>");
		assertTrue(activity.actionBarView.subtitleView.getText().toString().contains("typing"));
		activity.onUriReady(SipUri.fromNumber("bob"),
				"<typing_state>stop</typing_state><group_id>" + groupId + "</group_id>");
		assertTrue(activity.actionBarView.typingMembers.isEmpty());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.gc_action_messages_settings));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(GroupChatInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(groupId, next.getStringExtra("group_id"));
	}

	@Test
	public void groupMessageOverSipIsConfirmed() throws Exception {
		final GroupChats.Group group = backend.group("Team", "alice", "bob");
		final GroupChats.Message message;
		synchronized (backend.state) {
			message = group.add("bob", "Bob", 0, "hello team", Collections.emptyList(), System.currentTimeMillis());
		}
		Application app = RuntimeEnvironment.getApplication();
		PJSIPWrapper.setRegistrar(new SipEndpoints(backend.state));
		VippieApplication.triggerRegister();
		assertTrue("not registered", GroupBackend.waitFor(SipManager2::isRegistered, 15000));
		// the group chat server hands bob's message on over SIP, keyed by its message number
		PJSIPWrapper.receiveMessage("sip:bob@127.0.0.1", "sip:alice", "~[GC:" + group.id + ":bob]~[ID:" + message.mid
				+ "]hello team", null);
		assertTrue("the message was not stored", GroupBackend.waitFor(() -> {
			try {
				return GroupBackend.processEvents(app, "type=4 AND direction=1 AND data1=?", "hello team") == 1;
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}, 10000));
		synchronized (backend.state) {
			assertTrue("not confirmed", message.deliveredTo.containsKey("alice"));
		}
	}

	@Test
	public void groupCallInviteAndCancel() throws Exception {
		GroupChats.Group group = backend.group("Team", "alice", "bob");
		final String groupId = String.valueOf(group.id);
		Application app = RuntimeEnvironment.getApplication();
		final GroupChatActivity activity = Robolectric
				.buildActivity(GroupChatActivity.class, GroupChatActivity.createIntent(app, groupId)).setup().get();
		assertTrue("the group was not read", GroupBackend.waitFor(
				() -> "Team".contentEquals(activity.actionBarView.titleView.getText()), 10000));
		assertTrue(activity.conferencePanel.getVisibility() != View.VISIBLE);

		// starting the group call from the chat calls bob
		assertTrue(shadowOf(activity).clickMenuItem(R.id.gc_action_call_conference));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(unique.packagename.calling.CallGroupChatActivity.class.getName(), call.getComponent().getClassName());
		assertTrue(call.getBooleanExtra(unique.packagename.calling.CallGroupChatActivity.EXTRA_START_CONFERENCE, false));
		ConferenceInvite.start(app, groupId);
		assertTrue("bob was not called", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				GroupChats.CallLeg leg = group.call.get("bob");
				return leg != null && !leg.connected && group.call.get("alice").connected;
			}
		}, 10000));
		final GroupChatThreadData thread = GroupChatThreadStore.getInstance().get(app, groupId);
		assertTrue(GroupBackend.waitFor(() -> thread.getMember("bob").extra != null, 10000));
		assertEquals(group.call.get("bob").pid, thread.getMember("bob").extra);

		// and the call to bob is cancelled
		final HttpActionResponse[] cancelled = new HttpActionResponse[1];
		new HttpActionTask(app) {
			@Override
			public void onResponse(HttpActionResponse response) {
				cancelled[0] = response;
			}
		}.execute(new ConferenceCancelRequest(thread, thread.getMember("bob")));
		assertTrue(GroupBackend.waitFor(() -> cancelled[0] != null, 10000));
		synchronized (backend.state) {
			assertTrue(group.call.get("bob") == null);
		}
	}
}

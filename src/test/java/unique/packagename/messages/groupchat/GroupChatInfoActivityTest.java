package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.callmama.rcs.R;

import backend.GroupChats;
import chat.http.action.AddGroupRequest;
import common.http.HttpRequestSender;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;

/**
 * Group actions over /gch.ashx, as the group's info screen sends them: the group made with addGroup, read with
 * getGroup, renamed, a member made admin and removed, and leaving; each checked in the backend's groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class GroupChatInfoActivityTest {

	/** bob's login: a phone number, as the app's logins are */
	private static final String BOB = "447700900822";

	private GroupBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = GroupBackend.signIn("alice", "Alice");
		backend.addAccount(BOB, "Bob");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void groupActionsFromTheInfoScreen() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final HttpActionResponse[] sent = new HttpActionResponse[1];
		Thread request = new Thread(() -> sent[0] = HttpRequestSender.execute(app,
				new AddGroupRequest("Team", "[{\"l\":\"" + BOB + "\",\"dn\":\"Bob\"}]")));
		request.start();
		request.join(10000);
		HttpActionResponse created = sent[0];
		assertEquals(HttpActionResponse.Status.OK, created.getStatus());
		final String groupId = created.getValues()[1];
		synchronized (backend.state) {
			// bob accepts the invitation
			backend.find(groupId).member(BOB).status = GroupChats.JOINED;
		}

		final GroupChatInfoActivity activity = Robolectric
				.buildActivity(GroupChatInfoActivity.class, GroupChatInfoActivity.createIntent(app, groupId)).setup().get();
		assertTrue("the group was not read", GroupBackend.waitFor(
				() -> "Team".equals(activity.thread.name) && activity.fragment.membersAdapter.getItemCount() == 2, 10000));
		assertEquals("Team", activity.fragment.subjectView.getText().toString());

		// rename
		activity.fragment.subjectView.setText("Renamed");
		activity.fragment.getView().findViewById(R.id.gc_action_btn_save).performClick();
		assertTrue(GroupBackend.waitFor(() -> "Renamed".equals(activity.thread.name), 10000));
		assertEquals("Renamed", backend.find(groupId).subject);

		// bob's actions: make admin, then remove
		GroupChatMemberData bob = activity.thread.getMember(BOB);
		activity.showMemberActions(bob);
		chooseItem(1);
		assertTrue(GroupBackend.waitFor(() -> backend.find(groupId).member(BOB).admin, 10000));
		assertTrue(GroupBackend.waitFor(() -> activity.thread.getMember(BOB).isActive(), 10000));

		activity.showMemberActions(activity.thread.getMember(BOB));
		chooseItem(0);
		assertTrue(GroupBackend.waitFor(() -> GroupChats.DELETED.equals(backend.find(groupId).member(BOB).status), 10000));

		// leave
		activity.fragment.getView().findViewById(R.id.gc_action_btn_leave).performClick();
		assertTrue(GroupBackend.waitFor(() -> GroupChats.LEFT.equals(backend.find(groupId).member("alice").status), 10000));
		assertTrue(GroupBackend.waitFor(() -> GroupChatMemberData.Status.LEFT.equals(activity.thread.getMyStatus()), 10000));
		// the screen redraws once the left group is read back
		assertTrue(GroupBackend.waitFor(() -> !activity.fragment.subjectView.isEnabled(), 10000));
	}

	private static void chooseItem(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = ((AlertDialog) dialog).getListView();
		list.performItemClick(null, position, position);
	}
}

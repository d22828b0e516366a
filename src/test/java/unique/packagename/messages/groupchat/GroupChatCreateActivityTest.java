package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.GroupChats;
import groupchat.create.GroupChatCreateFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.messages.GroupChatActivity;

/**
 * Creating a group: members picked, the subject typed and create pressed; the stored group request is sent by
 * its factory (the events service's step) to the server (addGroup), and once the server's group is known the
 * events provider announces it and the new group's chat opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class GroupChatCreateActivityTest {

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
	public void createGroupOpensItsChat() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GroupChatCreateActivity activity = Robolectric.buildActivity(GroupChatCreateActivity.class).setup().get();

		Contact bob = new Contact();
		bob.displayName = "Bob";
		bob.phones.add(new Phone("bob", "bob", 0, null, false));
		ArrayList<Contact> picked = new ArrayList<>();
		picked.add(bob);
		activity.onContactsPicked(picked);
		final GroupChatCreateFragment fragment = activity.chatFragment;
		assertTrue("members not listed", GroupBackend.waitFor(() -> fragment.membersAdapter != null
				&& fragment.membersAdapter.getItemCount() == 2, 10000));

		fragment.subjectView.setText("Trip");
		assertEquals("Trip", activity.threadData.name);
		fragment.getView().findViewById(R.id.gc_action_btn_create_group).performClick();
		assertTrue(activity.progressDialog.isShowing());
		// the group request is stored; the events service sends it (addGroup)
		assertEquals(1, GroupBackend.processEvents(app, "type=4 AND subtype=?",
				String.valueOf(EventsContract.GroupChatNotification.SubType.NEW_GROUP.subtype)));

		final AtomicReference<GroupChats.Group> created = new AtomicReference<>();
		assertTrue("the group was not created at the server", GroupBackend.waitFor(() -> {
			synchronized (backend.state) {
				for (GroupChats.Group group : backend.state.groupChats.groupsOf("alice")) {
					if ("Trip".equals(group.subject)) {
						created.set(group);
						return true;
					}
				}
				return false;
			}
		}, 15000));
		assertEquals(GroupChats.WAITING, created.get().member("bob").status);

		final AtomicReference<Intent> next = new AtomicReference<>();
		assertTrue("the new group's chat did not open", GroupBackend.waitFor(() -> {
			next.set(shadowOf(app).getNextStartedActivity());
			return next.get() != null;
		}, 15000));
		assertEquals(GroupChatActivity.class.getName(), next.get().getComponent().getClassName());
		SipUri uri = next.get().getParcelableExtra("EXTRA_URI");
		assertNotNull(uri);
		assertEquals(String.valueOf(created.get().id), uri.getUser());
		assertTrue(activity.isFinishing());
	}
}

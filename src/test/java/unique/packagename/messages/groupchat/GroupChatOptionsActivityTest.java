package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

import com.callmama.rcs.R;

import app.chatoptions.GroupPolicyOptionsFragment;
import app.chatoptions.MuteDialogFragment;
import app.core.features.policies.PoliciesTable;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * A group chat's options, opened from its info screen: muting for a week through the mute dialog and saving
 * incoming media are kept in the chat's policy; the media gallery opens for this group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class GroupChatOptionsActivityTest {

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
	public void muteSaveMediaAndGallery() throws Exception {
		String groupId = String.valueOf(backend.group("Team", "alice").id);
		Application app = RuntimeEnvironment.getApplication();
		GroupChatOptionsActivity activity = Robolectric
				.buildActivity(GroupChatOptionsActivity.class, GroupChatOptionsActivity.createIntent(app, groupId))
				.setup().get();
		GroupPolicyOptionsFragment fragment = (GroupPolicyOptionsFragment) activity.contentFragment;
		assertEquals(PolicyOptionsChatFragment.ChatType.GROUP_CHAT, fragment.getChatType());
		assertFalse(fragment.muteSwitch.isChecked());

		// mute: the switch opens the dialog; "1 week" and OK
		fragment.muteSwitch.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		MuteDialogFragment dialog = (MuteDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG");
		assertNotNull(dialog);
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((ListView) alert.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Policy policy = new PoliciesTable().getPolicy(groupId, 1);
		assertTrue(policy.isMuted());
		long days = (policy.muteDate.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
		assertTrue("muted for " + days + " days", days >= 6 && days <= 7);
		assertTrue(fragment.muteSwitch.isChecked());

		fragment.saveMediaSwitch.setChecked(true);
		assertTrue(new PoliciesTable().getPolicy(groupId, 1).saveIncomingMedia);

		activity.findViewById(R.id.chat_options_gallery).performClick();
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(groupId, gallery.getStringExtra("contactnumber"));
		assertEquals(PolicyOptionsChatFragment.ChatType.GROUP_CHAT, gallery.getSerializableExtra("chattype"));
	}
}

package unique.packagename.features.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.features.policies.PoliciesTable;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * A chat's policy kept in the policies table: what is saved is read back, a mute holds until its date, and once the
 * date has passed the policy unmutes itself and saves that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class PolicyTest {

	@Test
	public void savedPolicyIsReadBackAndMuteEnds() {
		PoliciesTable table = new PoliciesTable();
		Policy fresh = table.getPolicy("447700900123", 0);
		assertFalse(fresh.wasWritten);
		assertFalse(fresh.isMuted());

		fresh.enableCustomNotification = true;
		fresh.messageVibrateType = VibrationPreference.Type.TYPE_LONG;
		fresh.messagePopupNotificationType = PopupNotificationPreference.Type.TYPE_ALWAYS;
		fresh.muteDate = new Date(System.currentTimeMillis() + 3600000L);
		fresh.showNotifications = false;
		fresh.save();

		Policy stored = new PoliciesTable().getPolicy("447700900123", 0);
		assertTrue(stored.wasWritten);
		assertTrue(stored.enableCustomNotification);
		assertEquals(VibrationPreference.Type.TYPE_LONG, stored.messageVibrateType);
		assertEquals(PopupNotificationPreference.Type.TYPE_ALWAYS, stored.messagePopupNotificationType);
		assertTrue(stored.isMuted());
		// The group chat of the same identifier keeps its own policy.
		assertFalse(new PoliciesTable().getPolicy("447700900123", 1).wasWritten);

		stored.muteDate = new Date(System.currentTimeMillis() - 1000L);
		stored.save();
		assertFalse(new PoliciesTable().getPolicy("447700900123", 0).isMuted());
		Policy after = new PoliciesTable().getPolicy("447700900123", 0);
		assertEquals(-1L, after.muteDate.getTime());
		assertTrue(after.showNotifications);
	}
}

package unique.packagename.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.callmama.rcs.R;

import app.profile.ContactInfo;
import app.profile.ProfileRepository;
import app.ui.presence.CustomDialog;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.ShadowDeviceActivityManager;
import unique.packagename.VippieApplication;
import unique.packagename.home.HomeFixture;
import unique.packagename.settings.SettingsActivity;

/**
 * The tabs home against the backend stand-in:
 * - its /hello.ashx check finds the app below the minimum version and asks for the update (mandatory dialog,
 *   "Update" opens the store page);
 * - the drawer menu lists its five entries and "Settings" opens the settings screen;
 * - the drawer's status line opens the own presence dialog, whose text and status are saved and shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class TabsHomeTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		VippieApplication.forceBackground = false;
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void mandatoryUpdateIsAsked() throws Exception {
		fixture.state.setVersions("99.0", "99.0");
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		assertEquals(3, tabs.pagerAdapter.getCount());

		assertTrue("no update dialog: " + fixture.backendLog, HomeFixture.waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && dialog.isShowing();
		}, 10000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith(tabs.getString(R.string.hello_message_obligatory)));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = HomeFixture.nextStartedActivity(5000);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
	}

	@Test
	public void drawerMenuOpensSettings() throws Exception {
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		HomeFixture.waitFor(() -> false, 100);
		ViewGroup menu = (ViewGroup) tabs.findViewById(R.id.main_menu);
		assertNotNull("the drawer menu is not there", menu);
		assertEquals(5, menu.getChildCount());

		ViewGroup settingsEntry = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup entry = (ViewGroup) menu.getChildAt(i);
			TextView label = (TextView) entry.findViewById(R.id.main_menu_entry_label);
			if (tabs.getString(R.string.more_settings).equals(label.getText().toString())) {
				settingsEntry = entry;
			}
		}
		assertNotNull(settingsEntry);
		settingsEntry.findViewById(R.id.main_menu_entry).performClick();

		Intent opened = HomeFixture.nextStartedActivity(5000);
		assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
	}
	@Test
	public void drawerStatusIsSaved() throws Exception {
		TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		HomeFixture.waitFor(() -> false, 100);
		TextView status = (TextView) tabs.findViewById(R.id.contact_info_status);
		status.performClick();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue("the status dialog did not open", shown instanceof CustomDialog && shown.isShowing());
		CustomDialog dialog = (CustomDialog) shown;
		((EditText) dialog.findViewById(R.id.presence_editor_text)).setText("At lunch");
		((RadioGroup) dialog.findViewById(R.id.presence_editor_group)).check(R.id.presence_busy);
		dialog.okButton.performClick();
		HomeFixture.waitFor(() -> false, 100);

		assertFalse(dialog.isShowing());
		assertEquals("At lunch", status.getText().toString());
		ContactInfo profile = ProfileRepository.getCurrentProfile();
		assertEquals("At lunch", profile.getPresenceText());
		assertEquals(5, profile.getPresenceStatus());
	}
}

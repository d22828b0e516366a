package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountAuthenticator;
import app.registration.callbacks.LoginFragment;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import backend.Account;
import registration.ui.SmsCodeReceiver;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Job 4, the older registration screens: the region chooser (region and server setting, then the login screen),
 * the activation link of an e-mailed sign-up opened in the app (/aa.ashx), the id and password login ending in
 * the contact-sync opt-in, and a phone number typed into the login field, which goes on to the number
 * registration screen, whose SMS reader takes the code; and on that screen a code that does not come: a call,
 * then the "code not received" feedback (/nc.ashx).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class LegacyRegistrationTest {

	private final RegistrationFlow flow = new RegistrationFlow();

	@Before
	public void setUp() throws Exception {
		flow.startBackend();
	}

	@After
	public void tearDown() {
		flow.stopBackend();
	}

	/** The region's server: the stand-in takes the place of the provider's server the region chooser sets. */
	private void useStandIn() {
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		settings.setString("web_server_url", flow.backend.getBaseUrl());
		settings.saveToDefaultPrefs();
		VippieApplication.getDataManager().serverBase = flow.backend.getBaseUrl();
	}

	private static LoginFragment loginFragment(Activity activity) {
		return (LoginFragment) ((SingleActivityLogin) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
	}

	@Test
	public void regionActivationLinkIdLoginAndSyncOptIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ChooseLocationActivity region = Robolectric.buildActivity(ChooseLocationActivity.class).setup().get();
		region.regionSpinner.setSelection(1);
		region.findViewById(R.id.agree_location).performClick();
		SettingsStore settings = AppSettings.getInstance().settingsStore;
		assertEquals("US", settings.settings.get("region_iso").value);
		assertEquals(VippieApplication.getDataManager().serverBase, settings.settings.get("web_server_url").value);
		assertEquals(SingleActivityLogin.class.getName(), flow.nextStarted(region).getComponent().getClassName());
		// reopened, the screen selects the chosen region
		assertEquals(1, Robolectric.buildActivity(ChooseLocationActivity.class).setup().get().regionSpinner
				.getSelectedItemPosition());
		useStandIn();

		// an account made by e-mail sign-up that waits for its link
		Account bob = flow.state().createAccount("bob.example", "pass1234", "", "Bob");
		bob.username = "bob.example";
		bob.email = "bob@example.com";
		bob.active = false;
		bob.activationCode = "730041285519";

		// the link, opened on the phone, is taken by the login screen (manifest intent filter)
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://activate?code=730041285519"));
		ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
		assertNotNull(target);
		assertEquals(SingleActivityLogin.class.getName(), target.activityInfo.name);
		link.setClassName(app, target.activityInfo.name);
		SingleActivityLogin login = Robolectric.buildActivity(SingleActivityLogin.class, link).setup().get();
		assertTrue(RegistrationFlow.waitFor(() -> login.getString(R.string.registration_activated_with_link)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(bob.active);

		// id login with the e-mail address and password
		LoginFragment fragment = loginFragment(login);
		fragment.emailField.setText("bob@example.com");
		fragment.passwordField.setText("pass1234");
		login.findViewById(R.id.registration_vippie_pass_button).performClick();
		Intent next = flow.nextStarted(login);
		assertEquals(SynchronizationOptionsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bob.example", AppSettings.getInstance().getLogin());
		assertEquals("pass1234", AppSettings.getInstance().getPassword());

		// contact sync opt-in
		SynchronizationOptionsActivity sync = Robolectric.buildActivity(SynchronizationOptionsActivity.class, next).setup().get();
		sync.findViewById(R.id.button_ok).performClick();
		android.accounts.Account account = AccountAuthenticator.getAccount(app);
		assertNotNull(account);
		assertEquals("true", AccountManager.get(app).getUserData(account, "contacts_sync_upload_contact_enable"));
		assertEquals(unique.packagename.Main.class.getName(), flow.nextStarted(sync).getComponent().getClassName());
	}

	@Test
	public void phoneNumberInLoginFieldGoesToNumberRegistration() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SingleActivityLogin login = Robolectric.buildActivity(SingleActivityLogin.class,
				SingleActivityLogin.createIntent(app)).setup().get();
		LoginFragment fragment = loginFragment(login);
		Spinner countries = login.findViewById(R.id.registration_country_spiner);
		countries.setSelection(fragment.countryAdapter.indexOfCountry("gb"));
		RegistrationFlow.idle();
		fragment.emailField.setText("07700900123");
		// a number turns the form to its phone view: no password row
		assertEquals(View.GONE, fragment.passwordRow.getVisibility());
		login.findViewById(R.id.registration_vippie_pass_button).performClick();

		// a code goes to the number; the number registration screen opens at its code step
		assertTrue("no code: " + flow.backendLog,
				RegistrationFlow.waitFor(() -> flow.lastCodeSentTo("447700900123") != null, 10000));
		Intent next = flow.nextStarted(login);
		assertEquals(SingleActivityRegistration.class.getName(), next.getComponent().getClassName());
		SingleActivityRegistration registration = Robolectric.buildActivity(SingleActivityRegistration.class, next)
				.setup().get();
		RegistrationFlow.idle();
		RegistrationFragment number = registration.numberFragment;
		assertEquals(2, number.stateController.currentState);
		assertEquals(View.VISIBLE, number.verificationSection.getVisibility());

		// the verification SMS, as the SMS Retriever hands it over: its code is taken and sent
		Intent sms = new Intent(SmsCodeReceiver.SMS_RETRIEVED_ACTION);
		sms.putExtra(SmsCodeReceiver.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
		sms.putExtra(SmsCodeReceiver.EXTRA_SMS_MESSAGE, "your verification code is " + flow.lastCodeSentTo("447700900123"));
		SmsCodeReceiver receiver = number.smsReceiver != null ? number.smsReceiver : new SmsCodeReceiver(number);
		receiver.onReceive(registration, sms);
		assertEquals(flow.lastCodeSentTo("447700900123"), number.verificationCodeField.getText().toString());
		assertTrue("not verified: " + flow.backendLog,
				RegistrationFlow.waitForAdvancing(() -> flow.logHas("+447700900123 verified"), 10000));
		Intent synchronization = flow.nextStarted(registration);
		assertEquals(SynchronizationOptionsActivity.class.getName(), synchronization.getComponent().getClassName());
		Account account = flow.state().findByNumber("447700900123");
		assertEquals(account.login, AppSettings.getInstance().getLogin());
		assertEquals(account.password, AppSettings.getInstance().getPassword());
	}

	/** The number screen's own start: a number, the code that does not come, a call, then the feedback form (/nc.ashx). */
	@Test
	public void codeNotReceivedCallThenFeedback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = RegistrationFragment.putNumberExtra(
				SingleActivityRegistration.withRegistrationType(new Intent(app, SingleActivityRegistration.class), 1),
				new RegistrationNumber("gb", "44", "7700900789"));
		SingleActivityRegistration screen = Robolectric.buildActivity(SingleActivityRegistration.class, start).setup().get();
		RegistrationFlow.idle();
		RegistrationFragment number = screen.numberFragment;
		number.registerButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(RegistrationFlow.waitFor(() -> flow.lastCodeSentTo("447700900789") != null
				&& number.stateController.currentState == 2, 10000));

		// no SMS: after the 60 s countdown the call option appears
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(3, number.stateController.currentState);
		assertEquals(View.VISIBLE, number.startCallbackButton.getVisibility());
		number.startCallbackButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(RegistrationFlow.waitFor(() -> number.stateController.currentState == 7, 10000));
		assertTrue(flow.logHas("call to +447700900789"));

		// asked for once more: the code was already sent, so the app offers to tell the provider
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		number.startCallbackButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RegistrationFlow.idle();
		AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(feedback.isShowing());
		EditText email = findEditText(feedback.getWindow().getDecorView());
		email.setText("ann@example.com");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("no feedback: " + flow.backendLog, RegistrationFlow.waitFor(() -> screen.getString(R.string.registration_we_will_get)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(flow.logHas("feedback: +447700900789 got no code"));
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

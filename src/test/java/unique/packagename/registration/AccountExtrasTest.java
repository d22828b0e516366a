package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import unique.packagename.home.HomeFixture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.account.AccountAuthenticator;
import app.recommendation.RecommendationProvider;
import app.recommendation.RecommendationSetThread;
import app.settings.callbacks.AppSettings;
import backend.Account;
import registration.ui.ChangeNumberFragment;
import registration.ui.SmsCodeReceiver;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.activation.ActivationViaOperatorCodeActivity;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;
import unique.packagename.registration.intro.IntroActivity;
import unique.packagename.voicemail.greeting.GreetingManager;

/**
 * Job 5, for a signed-in account: the change of number (ChangeNumberActivity with ChangeNumberFragment; /spn.ashx,
 * both steps with the account's credentials),
 * the web login by QR code, the voicemail greeting upload and delete, a recommendation, the intro and the operator
 * activation-code screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class AccountExtrasTest {

	private final RegistrationFlow flow = new RegistrationFlow();
	private Account account;

	@Before
	public void setUp() throws Exception {
		flow.startBackend();
		Application app = RuntimeEnvironment.getApplication();
		account = flow.state().createAccount("447700900123", "s3cret-pass", "447700900123", "Ann Example");
		// what registration stores for a signed-in account
		AppSettings settings = AppSettings.getInstance();
		settings.setUserName(account.login);
		settings.setPassword(account.password);
		settings.setCountryCode("44");
		settings.setCountryIso("gb");
		settings.setRegPhoneNumber("447700900123");
		settings.write();
		AccountAuthenticator.createAccount(app, account.login, account.password, account.password);
	}

	@After
	public void tearDown() {
		flow.stopBackend();
	}

	@Test
	public void changeNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ChangeNumberActivity screen = Robolectric.buildActivity(ChangeNumberActivity.class,
				HomeFixture.openFromSettings(ChangeNumberActivity.class)).setup().get();
		RegistrationFlow.idle();
		ChangeNumberFragment number = (ChangeNumberFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_content);
		assertTrue(number.isUpdateMode);
		number.countrySpinner.setSelection(number.countryAdapter.indexOfCountry("gb"));
		RegistrationFlow.idle();
		number.phoneNumberField.setText("07700 900456");

		number.registerButton.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("no code: " + flow.backendLog, RegistrationFlow.waitFor(() -> flow.lastCodeSentTo("447700900456") != null
				&& number.stateController.currentState == 2, 10000));
		assertTrue(flow.logHas("POST /spn.ashx"));

		Intent sms = new Intent(SmsCodeReceiver.SMS_RETRIEVED_ACTION);
		sms.putExtra(SmsCodeReceiver.EXTRA_STATUS, new com.google.android.gms.common.api.Status(0));
		sms.putExtra(SmsCodeReceiver.EXTRA_SMS_MESSAGE, "your verification code is " + flow.lastCodeSentTo("447700900456"));
		(number.smsReceiver != null ? number.smsReceiver : new SmsCodeReceiver(number)).onReceive(screen, sms);
		assertTrue("number not changed: " + flow.backendLog,
				RegistrationFlow.waitForAdvancing(() -> "447700900456".equals(account.number), 10000));
		assertTrue(RegistrationFlow.waitFor(screen::isFinishing, 10000));
		assertEquals("447700900456", shadowOf(screen).getResultIntent().getStringExtra(ChangeNumberActivity.EXTRA_NEW_NUMBER));
		// the account keeps its login and password; the new number is stored
		assertEquals(account.login, AppSettings.getInstance().getLogin());
		assertEquals("s3cret-pass", AppSettings.getInstance().getPassword());
		assertEquals("447700900456", AppSettings.getInstance().settingsStore.settings.get("settings_key_registration_username").value);
	}

	@Test
	public void webLoginByQrCode() throws Exception {
		String token;
		try (InputStream in = new URL(flow.backend.getBaseUrl() + "weblogin.ashx").openStream()) {
			Matcher matcher = Pattern.compile("\"t\":\"(\\w+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(matcher.find());
			token = matcher.group(1);
		}
		LoginViaQrCodeActivity screen = Robolectric.buildActivity(LoginViaQrCodeActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.qr_login_code)).setText(token);
		screen.findViewById(R.id.qr_login_send).performClick();
		assertTrue("web login not approved: " + flow.backendLog,
				RegistrationFlow.waitFor(() -> flow.logHas("web login " + token + " approved by " + account.login), 10000));
		assertTrue(RegistrationFlow.waitFor(screen::isFinishing, 5000));
	}

	@Test
	public void greetingUploadAndDelete() throws Exception {
		File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "greeting.wav");
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write("RIFF----WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		}
		GreetingManager manager = new GreetingManager(null);
		manager.upload(wav, null);
		assertTrue("not stored: " + flow.backendLog,
				RegistrationFlow.waitFor(() -> flow.logHas("voicemail greeting of " + account.login + " stored"), 10000));
		manager.delete();
		assertTrue("not removed: " + flow.backendLog,
				RegistrationFlow.waitFor(() -> flow.logHas("voicemail greeting of " + account.login + " removed"), 10000));
	}

	@Test
	public void recommendation() throws Exception {
		ArrayList<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("t", "pn"));
		params.add(new BasicNameValuePair("v", "4915112345678"));
		RecommendationSetThread thread = new RecommendationSetThread(new RecommendationProvider(), params, "4915112345678");
		thread.start();
		thread.join(10000);
		assertTrue(flow.backendLog.toString(), flow.logHas("POST /reco.ashx {t=pn, v=4915112345678"));
		assertTrue(flow.logHas("\"count\":1"));
	}

	@Test
	public void introEndsInMain() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		RegistrationFlow.idle();
		TextView info = intro.findViewById(R.id.info_text);
		assertTrue(info.getText().toString().contains(intro.getString(R.string.app_name)));
		intro.findViewById(R.id.skip).performClick();
		assertEquals(unique.packagename.Main.class.getName(), flow.nextStarted(intro).getComponent().getClassName());
		assertTrue(AppSettings.getInstance().settingsStore.settings.get("was_intro").getBoolean());
	}

	@Test
	public void operatorCodeHelp() throws Exception {
		ActivationViaOperatorCodeActivity screen = Robolectric.buildActivity(ActivationViaOperatorCodeActivity.class).setup().get();
		screen.findViewById(R.id.activation_help_code).performClick();
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(help);
		assertTrue(help.isShowing());
		TextView message = help.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains(screen.getString(R.string.app_name)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activation_code).getVisibility());
	}
}

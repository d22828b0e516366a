package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;
import app.signup.views.SignUpByNumberFragment;
import app.signup.views.SignUpCodeFragment;
import backend.Account;
import unique.packagename.Main;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.SignUpActivity;

/**
 * Jobs 1 and 2: from the app's start to the welcome screen, phone sign-in, country and number, the code that the
 * backend stand-in "sends" (to its log) typed into the code screen, and the account the app then stores before it
 * goes back to Main; meanwhile the app polls the verification state (/ds.ashx), and the user asks for the code
 * by call as well. The terms link of the number screen opens the web page, before any account exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class SignUpByNumberTest {

	private final RegistrationFlow flow = new RegistrationFlow();

	@Before
	public void setUp() throws Exception {
		flow.startBackend();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		flow.stopBackend();
	}

	@Test
	public void signUpWithPhoneNumberAndSmsCode() throws Exception {
		Activity welcome = flow.boot();
		assertEquals(WelcomeActivity.class, welcome.getClass());

		welcome.findViewById(R.id.phone_number).performClick();
		SignUpActivity signUp = (SignUpActivity) flow.follow(welcome);
		Fragment first = signUp.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
		assertTrue(first instanceof SignUpByNumberFragment);
		SignUpByNumberFragment numberFragment = (SignUpByNumberFragment) first;

		numberFragment.countrySpinner.setSelection(numberFragment.countryAdapter.indexOfCountry("gb"));
		numberFragment.phoneNumberField.setText("07700 900123");
		signUp.findViewById(R.id.button_continue).performClick();

		// step 1: a code is sent to the number and the code screen opens
		assertTrue("no code sent: " + flow.backendLog, RegistrationFlow.waitFor(() -> flow.lastCodeSentTo("447700900123") != null, 10000));
		assertTrue(RegistrationFlow.waitFor(() -> signUp.getSupportFragmentManager()
				.findFragmentById(R.id.contentFragment) instanceof SignUpCodeFragment, 10000));
		SignUpCodeFragment codeFragment = (SignUpCodeFragment) signUp.getSupportFragmentManager()
				.findFragmentById(R.id.contentFragment);

		// while the code screen waits, the app polls the state of the verification
		assertTrue("no state poll: " + flow.backendLog, RegistrationFlow.waitForAdvancing(() -> flow.logHas("/ds.ashx"), 10000));

		// no SMS yet: the user asks for a call, which reads out the same code
		signUp.findViewById(R.id.request_a_call).performClick();
		assertTrue("no call: " + flow.backendLog, RegistrationFlow.waitFor(() -> flow.logHas("call to +447700900123")
				&& signUp.getString(R.string.registration_callback_started).equals(ShadowToast.getTextOfLatestToast()), 10000));

		// step 2: the user types the code; the fourth digit submits it
		((EditText) codeFragment.getView().findViewById(R.id.code)).setText(flow.lastCodeSentTo("447700900123"));
		// the code screen animates the digits in, then hands the code to the handler, which sends it a second later
		assertTrue("number not verified: " + flow.backendLog,
				RegistrationFlow.waitForAdvancing(() -> flow.logHas("+447700900123 verified"), 10000));

		Account account = flow.state().findByNumber("447700900123");
		assertNotNull(account);
		assertTrue(RegistrationFlow.waitFor(() -> account.login.equals(AppSettings.getInstance().getLogin()), 10000));
		assertEquals(account.password, AppSettings.getInstance().getPassword());
		assertEquals("44", AppSettings.getInstance().getCountryCode());
		assertNotNull(AccountAuthenticator.getAccount(signUp));
		assertEquals(Main.class.getName(), flow.nextStarted(signUp).getComponent().getClassName());
	}

	@Test
	public void termsLinkOpensThePageBeforeSignUp() throws Exception {
		Activity welcome = flow.boot();
		welcome.findViewById(R.id.phone_number).performClick();
		SignUpActivity signUp = (SignUpActivity) flow.follow(welcome);
		signUp.findViewById(R.id.sign_up_terms).performClick();
		Activity page = flow.follow(signUp);
		assertEquals(SimpleWebView.class, page.getClass());
		// there is no account yet, and the page stays open
		assertFalse(page.isFinishing());
		WebView web = page.findViewById(R.id.web_view_screen);
		assertEquals("https://app.example/en/page/privacy-policy", shadowOf(web).getLastLoadedUrl());
	}
}

package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;
import app.signup.views.LogInByUsernameFragment;
import app.signup.views.SignUpByUsernameFragment;
import backend.Account;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.registration.signup.SignUpActivity;

/**
 * Job 3: from the welcome screen's e-mail button, the username sign-up form with its checks, the sign-up
 * (/register.ashx code -3), the login refused until the e-mailed link is opened, then the login (/authorize.ashx),
 * the profile download and the account stored before the app goes back to Main.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ShadowSystemAccountManager.class, ShadowDeviceActivityManager.class })
public class UsernameSignUpTest {

	private final RegistrationFlow flow = new RegistrationFlow();

	@Before
	public void setUp() throws Exception {
		flow.startBackend();
	}

	@After
	public void tearDown() {
		flow.stopBackend();
	}

	private static Fragment shown(SignUpActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void signUpActivateAndLogIn() throws Exception {
		Activity welcome = flow.boot();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		welcome.findViewById(R.id.email).performClick();
		SignUpActivity signUp = (SignUpActivity) flow.follow(welcome);
		assertTrue(shown(signUp) instanceof LogInByUsernameFragment);

		// to the sign-up form
		signUp.findViewById(R.id.login_by_email).performClick();
		RegistrationFlow.idle();
		assertTrue(shown(signUp) instanceof SignUpByUsernameFragment);

		// the form's checks: passwords that differ send nothing
		type(signUp, R.id.username, "annexample");
		type(signUp, R.id.password, "secret1");
		type(signUp, R.id.confirm_password, "secret2");
		type(signUp, R.id.email, "ann@example.com");
		signUp.findViewById(R.id.button_continue).performClick();
		assertEquals(signUp.getString(R.string.registration_password_not_match), ShadowToast.getTextOfLatestToast());
		assertFalse(flow.logHas("/register.ashx"));

		type(signUp, R.id.confirm_password, "secret1");
		signUp.findViewById(R.id.button_continue).performClick();
		// made, waiting for activation: back on the login form with the new name filled in
		assertTrue("no sign-up: " + flow.backendLog, RegistrationFlow.waitFor(() -> flow.state().findByName("annexample") != null
				&& shown(signUp) instanceof LogInByUsernameFragment, 10000));
		assertEquals("annexample", ((EditText) signUp.findViewById(R.id.username)).getText().toString());

		// logging in before the e-mailed link is opened is refused
		signUp.findViewById(R.id.button_continue).performClick();
		assertTrue(RegistrationFlow.waitFor(() -> signUp.getString(R.string.registration_not_activated)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));

		// the user opens the link of the e-mail (the stand-in's log) in a browser
		Account account = flow.state().findByName("annexample");
		String link = flow.backend.getBaseUrl() + "aa.ashx?ac=" + account.activationCode;
		try (InputStream in = new URL(link).openStream()) {
			assertEquals("200", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		signUp.findViewById(R.id.button_continue).performClick();
		assertTrue("not logged in: " + flow.backendLog,
				RegistrationFlow.waitFor(() -> account.login.equals(AppSettings.getInstance().getLogin()), 15000));
		assertEquals("secret1", AppSettings.getInstance().getPassword());
		assertNotNull(AccountAuthenticator.getAccount(signUp));
		assertTrue(flow.logHas("/authorize.ashx"));
		assertEquals(unique.packagename.Main.class.getName(), flow.nextStarted(signUp).getComponent().getClassName());
	}

	@Test
	public void userNameWithLettersWithoutCaseIsKept() throws Exception {
		Activity welcome = flow.boot();
		welcome.findViewById(R.id.email).performClick();
		SignUpActivity signUp = (SignUpActivity) flow.follow(welcome);
		assertTrue(shown(signUp) instanceof LogInByUsernameFragment);

		// Chinese letters have no case: the field keeps them, and upper-case letters are still lowered
		type(signUp, R.id.username, "Ann\u674e\u96f7");
		assertEquals("ann\u674e\u96f7", ((EditText) signUp.findViewById(R.id.username)).getText().toString());
	}
}

package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.callmama.rcs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.profile.ProfileRepository;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;

/**
 * The feedback screen's e-mail address: a valid one is stored on the server (/pd.ashx) and in the profile before the
 * screen closes; an invalid one is refused on the device, and one the server refuses shows the error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class FeedbackActivityTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	/** Opens the screen, types address into its dialog and presses Save. */
	private static FeedbackActivity send(String address) {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		findEditText(activity.dialog.getWindow().getDecorView()).setText(address);
		activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void addressIsStoredOnTheServerAndInTheProfile() throws Exception {
		FeedbackActivity activity = send("home.tester@example.com");
		assertTrue("screen not closed", HomeFixture.waitFor(activity::isFinishing, 10000));
		assertEquals("home.tester@example.com", fixture.state.findByLogin(HomeFixture.LOGIN).email);
		assertEquals("home.tester@example.com", ProfileRepository.getCurrentProfile().getEmail());
	}

	@Test
	public void refusedAddressesShowTheirErrors() throws Exception {
		FeedbackActivity invalid = send("not an address");
		assertTrue(invalid.isFinishing());
		assertEquals(invalid.getString(R.string.calls_feedback_invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(fixture.logged("/pd.ashx"));

		fixture.state.findByLogin(HomeFixture.LOGIN).password = "changed-on-the-server";
		FeedbackActivity refused = send("home.tester@example.com");
		assertTrue("screen not closed", HomeFixture.waitFor(refused::isFinishing, 10000));
		assertEquals(refused.getString(R.string.feedback_email_sent_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", ProfileRepository.getCurrentProfile().getEmail());
	}
}

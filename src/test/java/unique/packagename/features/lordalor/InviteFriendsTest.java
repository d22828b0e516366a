package unique.packagename.features.lordalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.jalvatra.sip.SipUri;

import java.util.Collections;

import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;

/**
 * Invite friends: a contact picked for an SMS invite gets the SMS app with the invite text, and a number picked to
 * recommend is sent to /reco.ashx, where the backend stand-in keeps it for the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class InviteFriendsTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void invitesBySmsAndRecommendsANumber() throws Exception {
		LordaLorActivity activity = Robolectric.buildActivity(LordaLorActivity.class).setup().get();

		// The contact picker's answer for an SMS invite (request 2).
		Intent sms = new Intent().putExtra("uri", new SipUri("447700900555", "", "Ann", "447700900555"));
		activity.onActivityResult(2, Activity.RESULT_OK, sms);
		Intent composer = shadowOf(activity).getNextStartedActivity();
		while (composer != null && !Intent.ACTION_SENDTO.equals(composer.getAction())) {
			composer = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("smsto:447700900555", composer.getDataString());
		assertTrue(composer.getStringExtra("sms_body").length() > 0);

		// The "who invited you" row is on screen and opens the contact picker for a recommendation (request 1).
		assertTrue(activity.whoInvitesLayout.isShown());
		activity.whoInvitesLayout.performClick();
		assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		Intent recommend = new Intent().putExtra("uri", new SipUri("447700900666", "", "Bob", "447700900666"));
		activity.onActivityResult(1, Activity.RESULT_OK, recommend);
		assertTrue(HomeFixture.waitFor(() -> !fixture.state.money.recommendationsOf(HomeFixture.LOGIN).isEmpty(), 10000));
		assertEquals(Collections.singletonList("447700900666"), fixture.state.money.recommendationsOf(HomeFixture.LOGIN));
	}
}

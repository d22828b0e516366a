package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;

import backend.Account;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.home.HomeFixture;

/**
 * The account screen against the backend stand-in: the balance comes from /balance.ashx through the balance
 * handler and its listener, and the rows open the plans, numbers and rates screens and the web top-up page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class AccountScreenTest {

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
	public void showsTheBalanceAndOpensTheMoneyScreens() throws Exception {
		synchronized (fixture.state) {
			Account account = fixture.state.findByLogin(HomeFixture.LOGIN);
			account.balance = new BigDecimal("12.50");
		}
		ActivityController<AccountFragmentActivity> controller = Robolectric.buildActivity(AccountFragmentActivity.class)
				.setup();
		AccountFragmentActivity activity = controller.get();
		TextView balance = activity.findViewById(R.id.recharge_balance);
		assertTrue(HomeFixture.waitFor(() -> "$12.50".contentEquals(balance.getText()), 10000));

		activity.findViewById(R.id.row_plans).performClick();
		assertEquals(PlansFragmentActivity.class.getName(),
				HomeFixture.nextStartedActivity(2000).getComponent().getClassName());
		activity.findViewById(R.id.row_numbers).performClick();
		assertEquals(DidActivity.class.getName(), HomeFixture.nextStartedActivity(2000).getComponent().getClassName());
		activity.findViewById(R.id.row_rates).performClick();
		assertEquals(RatesActivity.class.getName(), HomeFixture.nextStartedActivity(2000).getComponent().getClassName());
		activity.findViewById(R.id.row_web_payments).performClick();
		Intent topUp = HomeFixture.nextStartedActivity(2000);
		assertEquals(TopUpPopUp.class.getName(), topUp.getComponent().getClassName());
		assertEquals(0, topUp.getIntExtra("key_show", -1));
		controller.pause().stop().destroy();
	}
}

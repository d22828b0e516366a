package unique.packagename.features.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.callmama.rcs.R;

import app.plans.PlansFragment;
import app.plans.task.BuyPlanTask;
import backend.Account;
import backend.Money;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;
import util.StringUtils;

/**
 * Plans against the backend stand-in: the list comes from /pl.ashx getPlans, a row opens the plan's page, buying it
 * with too little credit says so (442), and with enough credit the price leaves the balance and the plan turns into
 * one that can be cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class PlansTest {

	private HomeFixture fixture;
	private Account account;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.money.addPlan(new Money.Plan(7, "World 100", "100 minutes to landlines", new BigDecimal("5.00"),
				6000, 30));
		synchronized (fixture.state) {
			account = fixture.state.findByLogin(HomeFixture.LOGIN);
			account.balance = new BigDecimal("2.00");
		}
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void buyingNeedsEnoughCredit() throws Exception {
		PlansFragmentActivity list = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
		PlansFragment plans = (PlansFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(HomeFixture.waitFor(() -> plans.planAdapter != null && plans.planAdapter.getCount() == 1, 10000));
		ListView listView = plans.getListView();
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		Intent open = HomeFixture.nextStartedActivity(2000);
		assertEquals(PlanInfoFragmentActivity.class.getName(), open.getComponent().getClassName());

		PlanInfoFragmentActivity page = Robolectric.buildActivity(PlanInfoFragmentActivity.class, open).setup().get();
		TextView buy = page.findViewById(R.id.plan_info_row_buy_click_receiver);
		buy.performClick();
		confirm();
		assertTrue(HomeFixture.waitFor(() -> messageShown(page.getString(R.string.plan_info_not_enough_money)), 10000));
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("2.00"), account.balance);
			account.balance = new BigDecimal("9.00");
		}

		buy.performClick();
		confirm();
		assertTrue(HomeFixture.waitFor(() -> page.getString(R.string.plan_info_cancel).contentEquals(buy.getText()), 10000));
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("4.00"), account.balance);
			assertNotNull(fixture.state.money.subscriptionsOf(HomeFixture.LOGIN).get(7));
		}
	}

	@Test
	public void lateTimeReplyLeavesRecycledRowToItsNewPlan() throws Exception {
		for (int id = 8; id <= 11; id++) {
			fixture.state.money.addPlan(new Money.Plan(id, "Plan " + id, "", new BigDecimal("1.00"), id * 60, 30));
		}
		synchronized (fixture.state) {
			account.balance = new BigDecimal("50.00");
		}
		new BuyPlanTask(null, 7, null).doInBackground(); // 100 min, first row
		new BuyPlanTask(null, 11, null).doInBackground(); // 11 min, last row, below the screen
		PlansFragmentActivity list = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
		PlansFragment plans = (PlansFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(HomeFixture.waitFor(() -> plans.planAdapter != null && plans.planAdapter.getCount() == 5
				&& !StringUtils.isEmpty(((Plan) plans.planAdapter.getItem(0)).imageUrl), 10000));
		ListView listView = plans.getListView();
		Plan last = (Plan) plans.planAdapter.getItem(4);

		// the first row scrolls away, is reused for the last plan, and comes back before that plan's time arrives
		View row = listView.getChildAt(0);
		plans.planAdapter.getView(4, row, listView);
		plans.planAdapter.getView(0, row, listView);
		assertTrue(HomeFixture.waitFor(() -> !StringUtils.isEmpty(last.imageUrl), 10000));
		TextView time = row.findViewById(R.id.plans_row_time_left);
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("100 min left"));
	}

	private static void confirm() throws InterruptedException {
		assertTrue(HomeFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 2000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static boolean messageShown(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return false;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message != null && text.contentEquals(message.getText());
	}
}

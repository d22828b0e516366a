package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.callmama.rcs.R;

import app.balance.BalanceFetcher;
import app.balance.BalanceHandler;
import app.core.features.AppComponent;
import backend.Account;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.home.HomeFixture;

/**
 * The account screen against the backend stand-in: the dialer shows the balance from /balance.ashx (through the
 * balance handler and its listener) and its balance button opens the account screen, which shows it too; the rows
 * open the plans, numbers, rates and get-more screens and the web top-up page (the first commit hides the transfer
 * and mobile top-up rows); the top-up and bonus pages come from the stand-in, through the app's page settings; a
 * balance fetch that gets no reply ends without an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSystemAccountManager.class, ShadowPostingWebView.class })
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
		// The dialer (the call log's button opens it) shows the balance; its balance button opens the account screen.
		ActivityController<DialerFragmentActivity> dialer = Robolectric.buildActivity(DialerFragmentActivity.class).setup();
		Button balanceButton = dialer.get().findViewById(R.id.dialpad_btn_balance);
		assertTrue(HomeFixture.waitFor(() -> balanceButton.getText().toString().endsWith("$12.50"), 10000));
		balanceButton.performClick();
		Intent open = HomeFixture.nextStartedActivity(2000);
		assertEquals(AccountFragmentActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<AccountFragmentActivity> controller = Robolectric.buildActivity(AccountFragmentActivity.class,
				open).setup();
		AccountFragmentActivity activity = controller.get();
		TextView balance = activity.findViewById(R.id.recharge_balance);
		assertTrue(HomeFixture.waitFor(() -> "$12.50".contentEquals(balance.getText()), 10000));

		assertOpens(activity, R.id.row_plans, PlansFragmentActivity.class);
		assertOpens(activity, R.id.row_numbers, DidActivity.class);
		assertOpens(activity, R.id.row_rates, RatesActivity.class);
		assertOpens(activity, R.id.row_get_more, BonusGetActivity.class);
		Intent topUp = assertOpens(activity, R.id.row_web_payments, TopUpPopUp.class);
		assertEquals(0, topUp.getIntExtra("key_show", -1));
		// the web top-up page opens titled as a recharge
		TopUpPopUp page = Robolectric.buildActivity(TopUpPopUp.class, topUp).setup().get();
		assertEquals(page.getString(R.string.recharge_entry_text),
				((TextView) page.findViewById(R.id.dialog_title)).getText().toString());
		// the page is the stand-in's, for this account, and shows its balance
		String pageUrl = ShadowPostingWebView.lastPostedUrl;
		assertTrue(pageUrl, pageUrl.startsWith(fixture.backend.getBaseUrl() + "VUP/topup?l=" + HomeFixture.LOGIN + "&ct="));
		assertTrue(read(pageUrl).contains("12.50"));
		// the bonus page likewise
		Robolectric.buildActivity(BonusGetActivity.class).setup();
		assertEquals(fixture.backend.getBaseUrl() + "VUP/", ShadowPostingWebView.lastPostedUrl);
		controller.pause().stop().destroy();
	}

	@Test
	public void balanceFetchWithoutTheServerEndsWithoutAnError() throws Exception {
		fixture.backend.stop();
		// the fetch BalanceHandler starts, run on this thread: the missing reply is logged, not thrown
		new BalanceFetcher((BalanceHandler) ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler).run();
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The row is on screen and a click on it starts the screen. */
	private static Intent assertOpens(AccountFragmentActivity activity, int rowId, Class<?> screen) throws Exception {
		assertTrue(activity.findViewById(rowId).isShown());
		activity.findViewById(rowId).performClick();
		Intent started = HomeFixture.nextStartedActivity(2000);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}
}

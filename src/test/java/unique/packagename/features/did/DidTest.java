package unique.packagename.features.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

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

import backend.Account;
import backend.Money;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;

/**
 * Buying a virtual number against the backend stand-in (/did.ashx): the buy section offers the countries and areas,
 * the order charges the setup and monthly prices and the new number joins the account's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class DidTest {

	private HomeFixture fixture;
	private Account account;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.money.addDidArea(new Money.DidArea("gb-ldn", "GB", "United Kingdom", "London", "44203",
				new BigDecimal("0.40"), new BigDecimal("1.20")));
		synchronized (fixture.state) {
			account = fixture.state.findByLogin(HomeFixture.LOGIN);
			account.balance = new BigDecimal("10.00");
		}
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void buysANumber() throws Exception {
		DidActivity activity = Robolectric.buildActivity(DidActivity.class).setup().get();
		assertEquals(View.GONE, activity.numbersSection.getVisibility());

		activity.buyShowButton.performClick();
		assertEquals(View.VISIBLE, activity.buySection.getVisibility());
		assertTrue(HomeFixture.waitFor(() -> activity.countrySpinner.getAdapter() != null
				&& activity.countrySpinner.getAdapter().getCount() == 1, 10000));
		assertTrue(HomeFixture.waitFor(() -> activity.periodSpinner.getAdapter() != null
				&& activity.orderButton.isEnabled(), 10000));
		// 3 months: 0.40 setup and 3 x 1.20, shown as charged
		assertTrue(activity.periodSpinner.getAdapter().getItem(1).toString().endsWith("4.00"));

		activity.orderButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 2000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(HomeFixture.waitFor(() -> activity.numbersAdapter != null
				&& activity.numbersAdapter.getCount() == 1, 10000));
		assertTrue(activity.numbersAdapter.getItem(0).number.startsWith("44203"));
		assertEquals(View.VISIBLE, activity.numbersSection.getVisibility());
		synchronized (fixture.state) {
			// 0.40 setup and one month at 1.20
			assertEquals(new BigDecimal("8.40"), account.balance);
		}
	}
}

package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.callmama.rcs.R;

import android.view.View;
import android.widget.EditText;

import backend.Account;
import backend.Money;
import topup.ui.AmountFragment;
import topup.ui.ConfirmFragment;
import topup.ui.NumberFragment;
import topup.ui.SummaryFragment;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;

/**
 * Balance transfer and mobile top-up against the backend stand-in (JSON-RPC at the API's base address): the
 * transfer moves the amount to the chosen user only while the balance covers it; the top-up looks the number's
 * operator up, lists its amounts, and the chosen amount, once confirmed, is paid from the balance and summed up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class TransferTest {

	private static final String FRIEND = "447700900999";

	private HomeFixture fixture;
	private Account me;
	private Account friend;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		synchronized (fixture.state) {
			me = fixture.state.findByLogin(HomeFixture.LOGIN);
			me.balance = new BigDecimal("10.00");
			friend = fixture.state.createAccount(FRIEND, "friend-pass", FRIEND, "Friend");
			friend.balance = new BigDecimal("1.00");
		}
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void transfersOnlyWhatTheBalanceCovers() throws Exception {
		ActivityController<TransferActivity> controller = Robolectric.buildActivity(TransferActivity.class).setup();
		TransferActivity activity = controller.get();
		// What the contact picker's result sets: the chosen user's number, and send enabled.
		activity.contactNumber = FRIEND;
		activity.sendButton.setEnabled(true);
		((EditText) activity.findViewById(R.id.transfer_amount_editText)).setText("25");
		activity.sendButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> fixture.logged("Not enough credit"), 10000));
		assertTrue(HomeFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("Not enough credit"), 5000));
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("10.00"), me.balance);
		}

		((EditText) activity.findViewById(R.id.transfer_amount_editText)).setText("4");
		activity.sendButton.performClick();
		assertTrue(HomeFixture.waitFor(activity::isFinishing, 10000));
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("6.00"), me.balance);
			assertEquals(new BigDecimal("5.00"), friend.balance);
		}
	}

	@Test
	public void mobileTopUpPaysTheChosenAmount() throws Exception {
		Money.Operator operator = new Money.Operator("op-pl-1", "Poland", "4860");
		operator.products.add(new Money.TopUpProduct("pl-10", new BigDecimal("3.00"), new BigDecimal("10"), "PLN"));
		operator.products.add(new Money.TopUpProduct("pl-25", new BigDecimal("7.00"), new BigDecimal("25"), "PLN"));
		fixture.state.money.addOperator(operator);

		MobileTopUpActivity activity = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
		assertTrue(activity.fragment instanceof NumberFragment);
		NumberFragment number = (NumberFragment) activity.fragment;
		number.numberInput.setText("+48 601 234 567");
		number.proceedButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> activity.fragment instanceof AmountFragment, 10000));
		assertEquals("op-pl-1", activity.text);
		assertEquals(2, activity.items.size());
		assertEquals("pl-10", activity.items.get(0).productId);

		AmountFragment amount = (AmountFragment) activity.fragment;
		amount.amountsList.performItemClick(amount.amountsList.getAdapter().getView(1, null, amount.amountsList), 1, 0);
		amount.confirmButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> activity.fragment instanceof ConfirmFragment
				&& activity.fragment.getView() != null, 2000));
		activity.fragment.getView().findViewById(R.id.confirm).performClick();
		assertTrue(HomeFixture.waitFor(() -> activity.fragment instanceof SummaryFragment
				&& activity.fragment.getView() != null, 10000));
		SummaryFragment summary = (SummaryFragment) activity.fragment;
		assertEquals("48601234567", summary.numberView.getText().toString());
		assertEquals("25.0 PLN", summary.destAmountView.getText().toString());
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("3.00"), me.balance);
		}
		assertEquals("pl-25", fixture.state.money.getTopUps().get(0).productId);
	}

	@Test
	public void sendWithoutAmountSendsNothing() throws Exception {
		TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
		activity.contactNumber = FRIEND;
		activity.sendButton.setEnabled(true);
		activity.sendButton.performClick();
		assertFalse(activity.progressDialog.isShowing());
		assertFalse(activity.isFinishing());
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("10.00"), me.balance);
		}
	}

	@Test
	public void topUpConfirmedTwiceQuicklyIsPaidOnce() throws Exception {
		Money.Operator operator = new Money.Operator("op-pl-1", "Poland", "4860");
		operator.products.add(new Money.TopUpProduct("pl-10", new BigDecimal("3.00"), new BigDecimal("10"), "PLN"));
		fixture.state.money.addOperator(operator);
		MobileTopUpActivity activity = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
		NumberFragment number = (NumberFragment) activity.fragment;
		number.numberInput.setText("+48 601 234 567");
		number.proceedButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> activity.fragment instanceof AmountFragment, 10000));
		AmountFragment amount = (AmountFragment) activity.fragment;
		amount.amountsList.performItemClick(amount.amountsList.getAdapter().getView(0, null, amount.amountsList), 0, 0);
		amount.confirmButton.performClick();
		assertTrue(HomeFixture.waitFor(() -> activity.fragment instanceof ConfirmFragment
				&& activity.fragment.getView() != null, 2000));

		View confirm = activity.fragment.getView().findViewById(R.id.confirm);
		confirm.performClick();
		confirm.performClick();
		assertTrue(HomeFixture.waitFor(() -> activity.fragment instanceof SummaryFragment, 10000));
		assertFalse("paid twice", HomeFixture.waitFor(() -> fixture.state.money.getTopUps().size() > 1, 2000));
		synchronized (fixture.state) {
			assertEquals(new BigDecimal("7.00"), me.balance);
		}
	}
}

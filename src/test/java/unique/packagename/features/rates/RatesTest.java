package unique.packagename.features.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.features.rates.RatesLoader;
import app.settings.callbacks.AppSettings;
import backend.Money;
import unique.packagename.ShadowSystemAccountManager;
import unique.packagename.home.HomeFixture;

/**
 * The rates screen against the backend stand-in: it opens on the account's country and lists that country's call
 * and SMS rates from /rates.ashx.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemAccountManager.class)
public class RatesTest {

	private HomeFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new HomeFixture().start().signIn();
		fixture.state.money.addRate(new Money.Rate("PL", "48", "Poland", new BigDecimal("0.02"), new BigDecimal("0.05")));
		fixture.state.money.addRate(new Money.Rate("PL", "485", "Poland mobile", new BigDecimal("0.04"), null));
		fixture.state.money.addRate(new Money.Rate("GB", "44", "United Kingdom", new BigDecimal("0.01"),
				new BigDecimal("0.06")));
		AppSettings.getInstance().settingsStore.setString("settings_key_country_iso", "pl");
	}

	@After
	public void tearDown() {
		fixture.stop();
	}

	@Test
	public void listsTheRatesOfTheAccountsCountry() throws Exception {
		RatesActivity activity = Robolectric.buildActivity(RatesActivity.class).setup().get();
		assertTrue(HomeFixture.waitFor(() -> activity.callRatesAdapter.getCount() == 2, 10000));
		assertEquals("pl", activity.country);
		RatesLoader.Rate first = activity.callRatesAdapter.getItem(0);
		assertEquals("Poland", first.destination);
		assertEquals("0.02", first.rate);
		assertEquals(1, activity.smsRatesAdapter.getCount());
		assertEquals("0.05", activity.smsRatesAdapter.getItem(0).rate);
	}
}

/*
 * Builds a balance from the server's text and ISO currency code, derives the symbol, fraction
 * digits and symbol side, and saves them to the account settings store so the static
 * CurrencyFormat helpers format later amounts the same way.
 */
package app.balance;

import java.util.Currency;
import java.util.Locale;

import app.settings.callbacks.AppSettings;

import lib.voip.log.Logger;

import unique.packagename.VippieApplication;

public class Balance extends CurrencyFormat {
	public final String balanceText;
	public final String currencyCode;

	public Balance(String balanceText, double value, String currencyCode) {
		super();

		try {
			Currency currency = Currency.getInstance(currencyCode);
			symbol = currency.getSymbol(Locale.US);
			fractionDigits = currency.getDefaultFractionDigits();
			// Currency reports -1 for codes with no fixed minor unit, so two digits are used then.
			if (fractionDigits == -1) fractionDigits = 2;
		} catch (IllegalArgumentException e) {
			Logger.Default.logException(e);
			// For an unknown code, the fraction digits read from the store by the superclass are
			// kept and the raw code becomes the symbol.
			symbol = currencyCode;
		}

		this.balanceText = balanceText;
		this.currencyCode = currencyCode;

		createFormat(fractionDigits);
		// the symbol is shown on the left when the server's balance text starts with it
		symbolOnLeft = this.balanceText.startsWith(symbol);

		AppSettings settings = (AppSettings) VippieApplication.getAccount();
		// Example: USD with text "$5.00" stores "$", "USD", true and 2.
		settings.settingsStore.entries.get("currency_symbol").value = symbol;
		settings.settingsStore.entries.get("currency_code").value = this.currencyCode;
		settings.settingsStore.entries.get("currency_on_left").setBooleanValue(symbolOnLeft);
		settings.settingsStore.entries.get("currency_fraction_digits").setInt(fractionDigits);
		settings.settingsStore.save();
	}
}

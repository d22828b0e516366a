/*
 * Formats money amounts from the currency entries in the account settings store. Balance writes
 * those entries, and the static methods read them back on every call, so an amount formatted
 * before the first balance reply uses whatever the store held.
 */
package app.balance;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

public class CurrencyFormat {
	public boolean symbolOnLeft = true;
	public String symbol = "";
	public int fractionDigits = 2;


	public CurrencyFormat() {
		super();
		AppSettings settings = (AppSettings) VippieApplication.getAccount();
		symbol = settings.settingsStore.entries.get("currency_symbol").value;
		symbolOnLeft = settings.settingsStore.entries.get("currency_on_left").getBooleanValue();
		createFormat(fractionDigits = settings.settingsStore.entries.get("currency_fraction_digits").getInt());
	}

	/**
	 * With 2 stored digits and "$" on the left, 3.789 becomes "$3.78" because rounding is DOWN.
	 */
	public static String formatAmount(double value) {
		NumberFormat f = createFormat(((AppSettings) VippieApplication.getAccount()).settingsStore.entries
				.get("currency_fraction_digits").getInt());
		return formatWithSymbol(f.format(value));
	}

	public static String formatWithSymbol(String amountText) {
		AppSettings settings = (AppSettings) VippieApplication.getAccount();
		String sym = settings.settingsStore.entries.get("currency_symbol").value;
		boolean left = settings.settingsStore.entries.get("currency_on_left").getBooleanValue();

		// Only the exact text "-1" maps to N/A; with 0 stored digits, formatAmount(-1) yields "-1"
		// and takes this branch.
		if (!amountText.equals("-1")) {
			if (left)
				return sym + amountText;
			else
				return amountText + sym;
		} else return "N/A";
	}

	public static NumberFormat createFormat(int fractionDigits) {
		NumberFormat currencyFormat = NumberFormat.getInstance(Locale.US);
		currencyFormat.setMaximumFractionDigits(fractionDigits);
		currencyFormat.setMinimumFractionDigits(fractionDigits);
		// DOWN truncates toward zero, so -2.567 gives -2.56; with grouping off, 1234.5 prints as
		// 1234.50.
		currencyFormat.setRoundingMode(RoundingMode.DOWN);
		currencyFormat.setGroupingUsed(false);
		return currencyFormat;
	}
}

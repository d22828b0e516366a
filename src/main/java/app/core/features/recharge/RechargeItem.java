package app.core.features.recharge;

import java.util.Locale;

/**
 * One row of the in-app purchase list: a whole amount of credit, or a row with only a label.
 * The store product of an amount depends on the account's currency, e.g. 10 in USD is
 * "credit_10_usd".
 */
public class RechargeItem {

    public final Integer amount;
    public final String label;

    public RechargeItem(Integer amount, String label) {
        this.amount = amount;
        this.label = label;
    }

    public String getProductId(String currencyCode) {
        String currency = currencyCode == null ? "" : currencyCode.toLowerCase(Locale.US);
        return "credit_" + amount + "_" + currency;
    }
}

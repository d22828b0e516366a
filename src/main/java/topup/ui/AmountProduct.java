/*
 * Holds one purchasable amount from the lookup response, read from a JSON object, and formats its
 * two amount and currency pairs for display.
 */
package topup.ui;

import org.json.JSONObject;

public class AmountProduct {

    public String productId;
    public double endUserAmount;
    public String endUserCurrency;
    public double productAmount;
    public String productCurrency;

    /**
     * optString gives an empty string and optDouble gives NaN for a missing key, so a partial
     * entry still builds; productAmount 10 with productCurrency "USD" formats as "10.0 USD".
     */
    public AmountProduct(JSONObject json) {
        this.productId = json.optString("productId");
        this.endUserAmount = json.optDouble("endUserAmount");
        this.endUserCurrency = json.optString("endUserCurrency");
        this.productAmount = json.optDouble("productAmount");
        this.productCurrency = json.optString("productCurrency");
    }

    public String formatProductAmount() {
        return productAmount + " " + productCurrency;
    }

    public String formatEndUserAmount() {
        return endUserAmount + " " + endUserCurrency;
    }
}

package app.core.features.did;

import java.math.BigDecimal;

import app.balance.CurrencyFormat;

/**
 * The price of a number order: the area's setup price once plus its monthly price for each month.
 */
public class PriceCalculator {

    public double price(DidRepository.Area area, int months) {
        if (area == null || months <= 0) {
            return 0;
        }
        // In decimals: the doubles' sum can fall short of the charged price, which the display cuts.
        return BigDecimal.valueOf(area.setupPrice)
                .add(BigDecimal.valueOf(area.monthlyPrice).multiply(BigDecimal.valueOf(months))).doubleValue();
    }

    /** The price in the account's currency, e.g. "$7.50". */
    public String formatPrice(DidRepository.Area area, int months) {
        return CurrencyFormat.formatAmount(price(area, months));
    }
}

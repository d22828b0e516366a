package app.core.features.did;

import java.util.List;

import unique.packagename.features.did.DidActivity;

/**
 * What the user has picked on the buy screen so far: country, area and period (in months). The
 * order can be placed once an area and a period are known.
 */
public class OrderFlow {

    /** The periods offered, in months, in the order of the period spinner. */
    public static final int[] PERIODS = {1, 3, 6, 12};

    public DidRepository.Country country;
    public List<DidRepository.Area> areas;
    public DidRepository.Area area;
    public int months = PERIODS[0];

    /** The screen's order state, created on first use together with its repository and prices. */
    public static OrderFlow of(DidActivity activity) {
        if (activity.orderFlow == null) {
            activity.orderFlow = new OrderFlow();
        }
        if (activity.didRepository == null) {
            activity.didRepository = new DidRepository();
        }
        if (activity.priceCalculator == null) {
            activity.priceCalculator = new PriceCalculator();
        }
        return activity.orderFlow;
    }

    public boolean isComplete() {
        return country != null && area != null && months > 0;
    }
}

package app.core.features.did;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.did.DidActivity;

/**
 * A period picked in the buy section (the n-th of OrderFlow.PERIODS).
 */
public class PeriodSelectedListener implements AdapterView.OnItemSelectedListener {

    public final DidActivity activity;

    public PeriodSelectedListener(DidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        OrderFlow flow = OrderFlow.of(activity);
        if (position >= 0 && position < OrderFlow.PERIODS.length) {
            flow.months = OrderFlow.PERIODS[position];
        }
        DidActivity.setOrderState(activity, flow.isComplete() ? 2 : 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

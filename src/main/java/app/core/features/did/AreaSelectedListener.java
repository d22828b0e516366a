package app.core.features.did;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.features.did.DidActivity;

/**
 * An area picked in the buy section: the periods are offered with their prices, and ordering is
 * enabled.
 */
public class AreaSelectedListener implements AdapterView.OnItemSelectedListener {

    public final DidActivity activity;

    public AreaSelectedListener(DidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        OrderFlow flow = OrderFlow.of(activity);
        flow.area = (DidRepository.Area) parent.getItemAtPosition(position);
        List<String> periods = new ArrayList<String>();
        for (int months : OrderFlow.PERIODS) {
            periods.add(months + (months == 1 ? " month" : " months") + " - "
                    + activity.priceCalculator.formatPrice(flow.area, months));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, periods);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.periodSpinner.setAdapter(adapter);
        DidActivity.setOrderState(activity, flow.isComplete() ? 2 : 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        OrderFlow.of(activity).area = null;
        DidActivity.setOrderState(activity, 1);
    }
}

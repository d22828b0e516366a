package app.core.features.did;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.features.did.DidActivity;

/**
 * A country picked in the buy section: its areas are loaded into the area spinner, and ordering
 * waits until an area is picked.
 */
public class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

    public final DidActivity activity;

    public CountrySelectedListener(DidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final OrderFlow flow = OrderFlow.of(activity);
        final DidRepository.Country country = (DidRepository.Country) parent.getItemAtPosition(position);
        flow.country = country;
        flow.area = null;
        DidActivity.setOrderState(activity, 1);
        final DidRepository repository = activity.didRepository;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DidRepository.Area> loaded;
                DidRepository.DidException error = null;
                try {
                    loaded = repository.getAreas(country.iso);
                } catch (DidRepository.DidException e) {
                    loaded = new ArrayList<DidRepository.Area>();
                    error = e;
                }
                final List<DidRepository.Area> areas = loaded;
                final boolean failed = error != null;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply for a country no longer chosen is dropped.
                        if (flow.country != country) {
                            return;
                        }
                        flow.areas = areas;
                        ArrayAdapter<DidRepository.Area> adapter = new ArrayAdapter<DidRepository.Area>(activity,
                                android.R.layout.simple_spinner_item, areas);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        activity.areaSpinner.setAdapter(adapter);
                        if (failed) {
                            Toast.makeText(activity, "Could not load areas for this country", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }, "DidAreas").start();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        OrderFlow.of(activity).country = null;
        DidActivity.setOrderState(activity, 1);
    }
}

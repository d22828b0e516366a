package app.core.features.did;

import android.view.View;

import unique.packagename.features.did.DidActivity;

/**
 * Opens the buy section, which loads the countries numbers are offered in.
 */
public class BuyShowClickListener implements View.OnClickListener {

    public final DidActivity activity;

    public BuyShowClickListener(DidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DidActivity.setBuySectionVisible(activity, true);
    }
}

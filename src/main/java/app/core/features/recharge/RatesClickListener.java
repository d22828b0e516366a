package app.core.features.recharge;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * The account screen's row that opens the call and SMS rates.
 */
public class RatesClickListener implements View.OnClickListener {

    public final AccountFragmentActivity activity;

    public RatesClickListener(AccountFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, RatesActivity.class));
    }
}

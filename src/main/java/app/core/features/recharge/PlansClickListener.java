package app.core.features.recharge;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * The account screen's row that opens the plans list.
 */
public class PlansClickListener implements View.OnClickListener {

    public final AccountFragmentActivity activity;

    public PlansClickListener(AccountFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, PlansFragmentActivity.class));
    }
}

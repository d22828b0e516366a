package app.core.features.recharge;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.did.DidActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * The account screen's row that opens buying a virtual number.
 */
public class NumbersClickListener implements View.OnClickListener {

    public final AccountFragmentActivity activity;

    public NumbersClickListener(AccountFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, DidActivity.class));
    }
}

package app.core.features.recharge;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * The account screen's row that opens the page of ways to get more credit.
 */
public class GetMoreClickListener implements View.OnClickListener {

    public final AccountFragmentActivity activity;

    public GetMoreClickListener(AccountFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, BonusGetActivity.class));
    }
}

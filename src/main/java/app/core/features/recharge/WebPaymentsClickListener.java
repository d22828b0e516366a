package app.core.features.recharge;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;

/**
 * The account screen's row that opens the web top-up page, titled as a recharge ("key_show" 0).
 */
public class WebPaymentsClickListener implements View.OnClickListener {

    public final AccountFragmentActivity activity;

    public WebPaymentsClickListener(AccountFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, TopUpPopUp.class);
        intent.putExtra("key_show", 0);
        activity.startActivity(intent);
    }
}

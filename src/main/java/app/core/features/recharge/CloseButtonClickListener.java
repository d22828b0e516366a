package app.core.features.recharge;

import android.app.Activity;
import android.view.View;

/**
 * The close button of a pop-up web page: closes the page.
 */
public class CloseButtonClickListener implements View.OnClickListener {

    public final Activity activity;

    public CloseButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

package topup.ui;

import android.view.View;
import android.view.View.OnClickListener;

import unique.packagename.features.transfer.MobileTopUpActivity;

/**
 * Sends the request on a new background thread so the click doesn't block the UI thread. A click
 * while a previous request is still running is ignored.
 */
public class ConfirmClickListener implements OnClickListener {

    public final MobileTopUpActivity activity;
    public final ConfirmFragment fragment;

    private Thread requestThread;

    public ConfirmClickListener(ConfirmFragment fragment, MobileTopUpActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (requestThread != null && requestThread.isAlive()) {
            return;
        }
        requestThread = new Thread(new LookupRunnable(this));
        requestThread.start();
    }
}

/*
 * Shows the outcome of the purchase request on the UI thread, where LookupRunnable posts it. It
 * dismisses the progress dialog, then on an OK status shows a success toast and moves to
 * SummaryFragment, and otherwise shows a failure toast.
 */
package topup.ui;

import android.widget.Toast;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.HttpActionResponse;

public class ResultRunnable implements Runnable {

    public final LookupRunnable lookup;
    public final HttpActionResponse response;

    public ResultRunnable(LookupRunnable lookup, HttpActionResponse response) {
        this.lookup = lookup;
        this.response = response;
    }

    @Override
    public void run() {
        MobileTopUpActivity activity = (MobileTopUpActivity) lookup.listener.fragment.getActivity();
        activity.progressDialog.dismiss();
        AppLog.Logger.debug("RESPONSE " + response.getStatus());
        // Only the HTTP action status is checked; the response body is not read here.
        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            Toast.makeText(activity, activity.getString(R.string.transfer_succes), Toast.LENGTH_LONG).show();
            activity.showFragment(new SummaryFragment());
        } else {
            Toast.makeText(activity, activity.getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();
        }
    }
}

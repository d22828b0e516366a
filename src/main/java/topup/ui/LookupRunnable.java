/*
 * Runs the purchase request for the confirm step off the UI thread. It builds an ActionRequest
 * from the activity's number, the country name and operator id in the stored lookup result, and
 * the chosen product id. It executes that request synchronously and hands the response to
 * ResultRunnable on the UI thread.
 */
package topup.ui;

import org.json.JSONObject;

import common.http.HttpRequestSender;

import app.core.http.ActionRequest;

import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.HttpActionResponse;

public class LookupRunnable implements Runnable {

    public final ConfirmClickListener listener;

    public LookupRunnable(ConfirmClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        JSONObject response = listener.activity.response;
        AmountProduct selectedOption = listener.activity.selectedOption;
        HttpActionResponse actionResponse = HttpRequestSender.execute(listener.fragment.getContext(),
                new ActionRequest(listener.activity.value,
                        response.optString("countryName"),
                        response.optString("operatorId"),
                        selectedOption.productId));
        android.app.Activity activity = listener.fragment.getActivity();
        // The fragment can be detached while the request runs; then there is no activity to post
        // to and the result is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new ResultRunnable(this, actionResponse));
    }
}

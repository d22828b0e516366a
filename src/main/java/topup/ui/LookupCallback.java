/*
 * Handles the reply of a top-up HTTP request for whichever step the activity currently shows,
 * after first dismissing the progress dialog. For the number step it parses the lookup result into
 * the activity's value, text, items and response fields and moves to amount selection. For the
 * confirm step it checks a boolean result and moves to the summary or shows a failure toast. A
 * non-OK status or a JSON error ends in a failure toast.
 */
package topup.ui;

import android.content.Context;
import android.widget.Toast;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import java.util.ArrayList;

import app.core.http.HttpActionTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.HttpActionResponse;

public class LookupCallback extends HttpActionTask {

    public final MobileTopUpActivity activity;

	public LookupCallback(MobileTopUpActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void onResponse(HttpActionResponse result) {
        // Dismissed before any branch, so the dialog closes on success, failure and parse errors
        // alike.
        activity.progressDialog.dismiss();

        AppLog.Logger.debug("RESPONSE " + result.getStatus());
        if (HttpActionResponse.Status.OK.equals(result.getStatus())) {

            try {

                // Only the first value of the response is parsed, as the JSON body.
                JSONObject object = new JSONObject(result.getValues()[0]);

                // The branch is chosen by the activity's current fragment type, not by anything in
                // the reply; any other fragment type leaves the reply unused.
                if (activity.fragment instanceof NumberFragment) {

                    JSONObject responseResult = object.getJSONObject("result");
                    activity.value = responseResult.getString("phoneNumber");
                    activity.text = responseResult.getString("operatorId");
                    // A new list per lookup, so amounts from an earlier number don't carry over.
                    activity.items = new ArrayList<>();

                    JSONArray jArray = responseResult.getJSONArray("amounts");
                    for (int i = 0; i < jArray.length(); i++) {
                        // Each element is read as a string and parsed again; an element that is
                        // already an object yields its JSON text here.
                        JSONObject json = new JSONObject(jArray.getString(i));
                        AmountProduct product = new AmountProduct(json);
                        activity.items.add(product);
                    }

                    // The whole result object is kept because LookupRunnable later reads
                    // countryName and operatorId from it.
                    activity.response = responseResult;
                    activity.showFragment(new AmountFragment());

                } else if (activity.fragment instanceof ConfirmFragment) {

                    // optBoolean gives false when result is missing or not true, which leads to
                    // the failure toast.
                    if (object.optBoolean("result")) {
                        activity.showFragment(new SummaryFragment());
                    } else {
                        Toast.makeText(activity,
                                activity.getString(R.string.summary_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }

            } catch (JSONException e) {
                // A parse error is logged and reported with a toast; there is no screen change.
                AppLog.Logger.exception(e);
                Toast.makeText(activity, activity.getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();

            }

        } else {
            Toast.makeText(activity, activity.getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();
        }
    }
}

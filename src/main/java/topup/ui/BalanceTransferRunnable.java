/*
 * Sends a balance transfer to the contact number held by a TransferActivity. run first reloads and
 * refreshes the shared AppSettings, then builds a JSON-RPC 2.0 request with method
 * BalanceTransfer.Do, the target login and the amount, and posts it on a second thread. The parsed
 * reply, or an empty JSON object when posting or parsing throws, goes to
 * TransferActivity.postResult.
 */
package topup.ui;

import app.settings.callbacks.AppSettings;

import lib.voip.log.AppLog;

import app.core.net.HttpClient2;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.transfer.TransferActivity;

public class BalanceTransferRunnable implements Runnable {

    public final TransferActivity activity;
    public final String amount;

    public BalanceTransferRunnable(TransferActivity activity, String amount) {
        this.activity = activity;
        this.amount = amount;
    }

    @Override
    public void run() {
        AppSettings handler = AppSettings.getInstance();
        // Settings failures are only logged; the request is still built and sent.
        try {
            handler.reload();
            handler.refresh();
        } catch (Exception e) {
            AppLog.Logger.exception(e);
        }

        // For contact "123456" and amount "5" the body holds jsonrpc "2.0", id "1", method
        // "BalanceTransfer.Do" and params {"targetLogin":"123456","amount":"5"}.
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
            json.put("id", "1");
            json.put("method", "BalanceTransfer.Do");
            JSONObject params = new JSONObject();
            params.put("targetLogin", activity.contactNumber);
            params.put("amount", amount);
            json.put("params", params);
        } catch (JSONException e) {
            AppLog.Logger.exception(e);
        }

        final HttpClient2 client = new HttpClient2();
        String jsonString = json.toString();
        try {
            final StringEntity entity = new StringEntity(jsonString, "UTF-8");

            // The network call gets its own thread, started from this run, which SendClickListener
            // already runs on a background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject responseJson;
                    try {
                        String responseString = client.post(null, entity, "", null).body;
                        responseJson = TransferActivity.parseJson(activity, responseString);

                        TransferActivity.postResult(activity, responseJson);

                    } catch (Exception e) {
                        // A failed post or parse still reports a result, an empty object, so the
                        // activity is not left without an answer.
                        TransferActivity.postResult(activity, new JSONObject());
                        AppLog.Logger.exception(e);
                    }
                }
            }).start();
        } catch (Exception e) {
            // Reached when the entity cannot be built; then no request is sent and postResult is
            // not called.
            AppLog.Logger.error("Error transfering balance", e);
        }
    }
}

package app.core.features.recharge;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.features.AppComponent;
import app.core.http.FinalizeTransactionAction;
import common.http.HttpRequestSender;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.http.HttpActionResponse;

/**
 * Hands a purchase the store still reports as owned to the server again, so that it is credited
 * (the server credits each order once), then refreshes the balance.
 */
public class FinalizeRunnable implements Runnable {

    public final AccountFragmentActivity.BillingConnection connection;
    public final String purchaseData;
    public final String signature;

    public FinalizeRunnable(AccountFragmentActivity.BillingConnection connection, String purchaseData,
                            String signature) {
        this.connection = connection;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    @Override
    public void run() {
        HttpActionResponse response = HttpRequestSender.execute(VippieApplication.instance,
                new FinalizeTransactionAction(purchaseData, signature));
        if (HttpActionResponse.Status.OK.equals(response.getStatus()) && response.getValues() != null) {
            for (String product : response.getValues()) {
                try {
                    JSONObject result = new JSONObject(product);
                    AppLog.Logger.info("FinalizeRunnable: order " + result.optString("orderId")
                            + " status " + result.optString("status"));
                } catch (JSONException e) {
                    AppLog.Logger.error("FinalizeRunnable: bad product in reply", e);
                }
            }
        } else {
            AppLog.Logger.warn("FinalizeRunnable: finalizing the purchase failed");
        }
        IBalanceHandler handler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
        handler.handleAction(VippieApplication.instance, IBalanceHandler.OnAction.REFRESH);
    }
}

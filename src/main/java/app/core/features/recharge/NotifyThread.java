package app.core.features.recharge;

import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * Tells the store that a purchase has been handed to the server by consuming it, so that the
 * same amount can be bought again and the purchase is not reported as owned any more.
 */
public class NotifyThread extends Thread {

    public final AccountFragmentActivity.BillingConnection connection;
    public final String purchaseToken;

    public NotifyThread(AccountFragmentActivity.BillingConnection connection, String purchaseToken) {
        super("NotifyThread");
        this.connection = connection;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void run() {
        IInAppBillingService service = connection.billingService;
        if (service == null) {
            AppLog.Logger.warn("NotifyThread: billing service not connected, purchase not consumed");
            return;
        }
        try {
            int response = service.consumePurchase(3, VippieApplication.instance.getPackageName(), purchaseToken);
            AppLog.Logger.info("NotifyThread: consume answered " + response);
        } catch (RemoteException e) {
            AppLog.Logger.error("NotifyThread: cannot consume purchase", e);
        }
    }
}

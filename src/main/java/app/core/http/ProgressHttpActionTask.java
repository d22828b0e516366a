package app.core.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.callmama.rcs.R;

import app.balance.Balance;
import app.balance.BalanceHandler;
import app.core.features.AppComponent;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

/**
 * Keeps a "please wait" dialog over a money screen until the account's balance is known: the
 * balance handler is asked for it (which starts a fetch when none is held) and polled off the main
 * thread for at most WAIT_MS. When none arrives in time the screen says it can't reach the server.
 */
public class ProgressHttpActionTask extends AsyncTask<Void, Void, Balance> {

    public static final long WAIT_MS = 10000;
    public static final long POLL_MS = 200;

    public final Context context;
    public final boolean showProgress;
    public ProgressDialog progressDialog;

    public ProgressHttpActionTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait),
                    true, true);
        }
    }

    @Override
    protected Balance doInBackground(Void... params) {
        IBalanceHandler handler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
        long end = SystemClock.uptimeMillis() + WAIT_MS;
        Balance balance = handler.getBalance();
        while (balance == null && !isCancelled() && SystemClock.uptimeMillis() < end) {
            SystemClock.sleep(POLL_MS);
            // Read the held value without starting another fetch for every poll.
            balance = handler instanceof BalanceHandler ? ((BalanceHandler) handler).getHeldBalance()
                    : handler.getBalance();
        }
        return balance;
    }

    @Override
    protected void onPostExecute(Balance balance) {
        dismiss();
        if (balance == null && context instanceof Activity && !((Activity) context).isFinishing()) {
            Toast.makeText(context, R.string.plan_info_cannot_connect_with_server, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        dismiss();
    }

    public void dismiss() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}

/*
 * Account screen that shows the balance and bonus minutes, links to plans, numbers, rates, web
 * payments and more, and buys credit through Google Play in-app billing. onCreate binds the
 * billing service through the application context, registers a balance listener and posts to
 * uiHandler, where message 5 draws the balance text and message 10 asks for a refresh. A tapped
 * recharge row runs PurchaseTask, which gets a transaction id from the server on a worker thread
 * and then launches the Play buy intent with request code 1001. onActivityResult and
 * onServiceConnected both pass purchase data and signatures to finalizeTransactions and start a
 * NotifyThread per purchase token. The listener is removed in onDestroy, and the service is
 * unbound in onPause only while finishing.
 */
package unique.packagename.features.recharge;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.callmama.rcs.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.voip.log.AppLog;

import app.core.BaseActivity;
import app.core.features.AppComponent;
import app.balance.Balance;
import app.balance.CurrencyFormat;
import app.balance.bonus.BonusItem;
import app.core.features.recharge.FinalizeRunnable;
import app.core.features.recharge.NotifyThread;
import app.core.features.recharge.NumbersClickListener;
import app.core.features.recharge.PlansClickListener;
import app.core.features.recharge.RatesClickListener;
import app.core.features.recharge.WebPaymentsClickListener;
import app.core.features.recharge.GetMoreClickListener;
import app.core.features.recharge.RechargeItem;
import app.core.http.FinalizeTransactionAction;
import app.core.http.HttpActionTask;
import app.core.http.ProgressHttpActionTask;
import app.core.http.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.widget.LinearListView;

public class AccountFragmentActivity extends BaseActivity {

    /**
     * Formats recharge amounts with no decimal places using DecimalFormat's default half-even
     * rounding: 10.0 gives "10" and 2.5 gives "2".
     */
    public static final DecimalFormat wholeFormat = new DecimalFormat("0");
    /**
     * Ids handled by onCreateDialog. Each maps to an error dialog whose OK button finishes the
     * activity.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_USE_OTHER_PAYMENT_ID = 3;
    /**
     * Request code for the Play buy intent, and onActivityResult handles only results that carry
     * it. PurchaseTask passes the literal 1001, so the two values must stay equal.
     */
    private static final int REQUEST_CODE = 1001;

    static {
        new DecimalFormat("0.00");
    }

    public Placeholder dummy = new Placeholder();

    public String accountName;
    public Context context;
    public TextView balanceText;
    public LinearListView rechargeList;
    public LinearLayout bonusSection;
    public LinearLayout bonusItemsSection;
    public TextView bonusEmptyText;

    public LinearLayout mobileTopupRow;
    public LinearLayout transferRow;
    public TextView webPaymentsRow;
    public TextView getMoreRow;
    public LinearLayout plansRow;
    public LinearLayout numbersRow;
    public LinearLayout ratesRow;
    public TextView offersText;
    public View topBar;

    /**
     * Created in onCreate before the bind call and never replaced, so PurchaseTask and
     * onActivityResult can reach it afterwards.
     */
    public BillingConnection billingConnection;

    /**
     * Two-stage purchase. doInBackground gets a server transaction id off the UI thread, and
     * onPostExecute sends that id as the developer payload of the Play buy intent. Execute it with
     * a one-element String array holding the product id.
     */
    public class PurchaseTask extends AsyncTask {

        /**
         * Holds -1 until fetchTransactionId succeeds. A RemoteException from that call leaves -1,
         * which onPostExecute then sends as the payload "-1".
         */
        public long purchaseId = -1L;

        public PurchaseTask() {
        }

        @Override
        public Object doInBackground(Object... arg0) {
            // The varargs array is the String[] given to execute, so callers must pass a String
            // array. The product id is returned so onPostExecute receives it as its result.
            String productId = ((String[]) arg0)[0];
            try {
                purchaseId = billingConnection.fetchTransactionId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return productId;
        }

        @Override
        public void onPostExecute(Object result) {
            String productId = (String) result;
            super.onPostExecute(productId);
            try {
                IInAppBillingService service = billingConnection.billingService;
                // Arguments are billing API version 3, this package, the product id, item type
                // "inapp", and the transaction id as a decimal string payload.
                Bundle buyIntentBundle = service.getBuyIntent(3,
                        getPackageName(), productId, "inapp", purchaseId + "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The purchase outcome comes back through onActivityResult with request code 1001.
                // The three zeros are the fill-in intent's flags mask, flag values and extra
                // flags.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(),
                        Integer.valueOf(0),
                        Integer.valueOf(0),
                        Integer.valueOf(0));
            } catch (Exception e) {
                // Any failure is only logged, including a null service when billing is not
                // connected or a bundle without BUY_INTENT, and no purchase screen appears.
                e.printStackTrace();
            }
        }

    }

    /**
     * Executed once at the end of onCreate with isHttps set to true.
     */
    public class DialogPresenter extends ProgressHttpActionTask {

        public ResponseBuilder builder = new ResponseBuilder.Standard();

        public DialogPresenter(Context context, boolean isHttps) {
            super(context, isHttps);
        }
    }

    /**
     * finalizeTransactions calls onPreExecute and doInBackground on this task directly and reads
     * the returned response itself, so onResponse has nothing to do.
     */
    public class SyncTask extends HttpActionTask {
        public SyncTask(Context context) {
            super(context);
        }

        @Override
        public void onResponse(HttpActionResponse response) {
        }
    }

    public static void openTopUp(AccountFragmentActivity activity) {
        Intent intent = new Intent(activity, TopUpPopUp.class);
        activity.startActivity(intent);
    }

    /**
     * Renders each RechargeItem as a row with a description, a value and a buy icon, and starts a
     * purchase when the row is tapped.
     */
    public class RechargeAdapter extends ArrayAdapter<RechargeItem> {

        public final RechargeItem[] items;

        public RechargeAdapter(Context context, int entryViewId, RechargeItem[] rechargeItems) {
            super(context, entryViewId, rechargeItems);
            items = rechargeItems;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = null;

            // Reuses a recycled row when one is given. Inflating with a null parent drops the root
            // layout params from the row layout.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(R.layout.recharge_list_row, null);
            } else {
                view = convertView;
            }

            // Without items the row is returned unfilled and without a click handler.
            if (items == null)
                return view;

            RechargeItem item = items[position];

            if (item != null) {
                TextView desc = (TextView) view.findViewById(R.id.recharge_row_desc);
                TextView value = (TextView) view.findViewById(R.id.recharge_row_value);
                ImageView iconView = (ImageView) view.findViewById(R.id.row_value_bg);

                // Amount rows show the entry text and the amount as a whole-number currency
                // string. The icon cycles through five drawables by position, so position 7 gives
                // 7 % 5 = 2 and shows buy2.
                if (item.amount != null) {
                    desc.setText(getText(R.string.recharge_entry_text));
                    value.setText(CurrencyFormat.formatWithSymbol(wholeFormat.format(item.amount)));

                    switch (position % 5) {
                        case 0:
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.buy));
                            break;
                        case 1:
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.buy1));
                            break;
                        case 2:
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.buy2));
                            break;
                        case 3:
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.buy3));
                            break;
                        case 4:
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.buy4));
                            break;
                        default:
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.buy));
                            break;
                    }
                } else if (item.label != null) {
                    desc.setText(item.label);
                    value.setText("");
                } else {
                    desc.setText("");
                    value.setText("");
                }
            }

            // The handler looks the item up again through the list's current adapter by position,
            // not through the item bound above. Nothing happens while no balance is known, because
            // the product id depends on the balance currency.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // purchase a product here
                    AccountFragmentActivity accountFragmentActivity = AccountFragmentActivity.this;
                    int i = position;
                    LinearListView listView = accountFragmentActivity.rechargeList;
                    RechargeAdapter adapter = (RechargeAdapter) listView.getAdapter();
                    if (adapter != null) {
                        RechargeItem item = adapter.getItem(i);
                        if (item != null) {
                            Balance balance = accountFragmentActivity.balanceHandler.getBalance();
                            if (balance != null) {
                                String productId = item.getProductId(balance.currencyCode);
                                AppLog.Logger.info("AccountFragmentActivity Purchase id: " + productId);

                                // PurchaseTask must run on a background thread because it performs
                                // a blocking server request before the buy intent opens.
                                new PurchaseTask().execute(new String[]{productId});
                            }
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Owns the bound billing service and the ServiceConnection used to bind it. On connection it
     * re-sends owned purchases to the server, and fetchTransactionId asks the server for a
     * transaction id.
     */
    public class BillingConnection {

        public IInAppBillingService billingService;

        /**
         * fetchTransactionId runs this task synchronously and reads the response itself, so
         * onResponse is left empty.
         */
        public class TransactionIdTask extends HttpActionTask {
            public TransactionIdTask(Context context) {
                super(context);
            }

            @Override
            public void onResponse(HttpActionResponse response) {

            }
        }

        public ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {

                // The field stays set until onServiceDisconnected clears it, and PurchaseTask
                // reads it at purchase time.
                billingService = IInAppBillingService.Stub.asInterface(service);
                BillingConnection billingConnection = BillingConnection.this;
                try {
                    IInAppBillingService service1 = billingConnection.billingService;
                    // Queries items already owned, with API version 3, type "inapp" and no
                    // continuation token. Every owned item returned is handed to the server again
                    // each time the service connects.
                    Bundle ownedItems = service1.getPurchases(
                            3, AccountFragmentActivity.this.getPackageName(),
                            "inapp", null);
                    // RESPONSE_CODE 0 is the billing OK result. Any other code skips the owned
                    // items.
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // ownedSkus holds the purchase JSON strings and purchaseDataList holds the
                        // matching signatures. The two lists are read in parallel by index.
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        int i = 0;
                        // For each owned purchase, one thread finalizes it on the server and a
                        // NotifyThread is started with its purchaseToken. Nothing here orders the
                        // two threads.
                        while (i < ownedSkus.size()) {
                            String purchaseData = ownedSkus.get(i);
                            String signature = purchaseDataList.get(i);
                            (new Thread(new FinalizeRunnable(billingConnection, purchaseData, signature))).start();

                            String purchaseToken = (new JSONObject(purchaseData)).getString("purchaseToken");
                            (new NotifyThread(billingConnection, purchaseToken)).start();

                            ++i;
                        }
                    }

                } catch (Exception e) {
                    // Any failure ends the loop and is only logged, such as a missing list or
                    // purchase JSON without a purchaseToken.
                    e.printStackTrace();
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes onPause skip unbinding. A later purchase then fails
                // inside PurchaseTask's catch.
                billingService = null;
            }
        };

        /**
         * Performs the GooglePaymentId request synchronously by calling the task's lifecycle
         * methods directly, so it belongs on a worker thread, as in PurchaseTask.doInBackground. A
         * non-OK status, or a response without exactly one value, throws RemoteException. A
         * non-numeric value throws NumberFormatException instead.
         */
        public long fetchTransactionId() throws RemoteException {
            HttpActionTask task = new TransactionIdTask(AccountFragmentActivity.this);
            task.onPreExecute();
            IHttpAction action = HttpAction.GooglePaymentId;
            HttpActionResponse response = task.doInBackground(action);
            if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
                AppLog.Logger.warn("BillingService.GetPurchaseInformation Cannot get TransactionId from remote server");
                throw new RemoteException();
            }
            String[] purchaseIds = response.getValues();
            if (purchaseIds == null || purchaseIds.length != 1) {
                AppLog.Logger.warn("BillingService.GetPurchaseInformation Empty transaction Id");
                throw new RemoteException();
            }
            // A single value "123456" becomes the transaction id 123456.
            long purchaseId = Long.parseLong(purchaseIds[0]);
            AppLog.Logger.info(String.format("BillingService.GetPurchaseInformation Received unique transactionId: %d from remote server", purchaseId));
            return purchaseId;
        }

    }

    /**
     * Taken from the app component in onCreate and may be null. onDestroy removes the listener and
     * sets the field back to null.
     */
    public IBalanceHandler balanceHandler;

    public class Placeholder {

    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the activity. Message 5 carries the balance text in obj, and message 10 asks for
     * a balance refresh.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    String result = (String) msg.obj;
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    SpannableString content = new SpannableString(result);
                    // Screen density decides the span. Low density and below get none, and
                    // densities above medium scale the whole text by 1.2, so a 480 dpi screen
                    // shows the balance 20% larger.
                    if (dm.densityDpi > DisplayMetrics.DENSITY_LOW) {
                        if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                            content.setSpan(new RelativeSizeSpan(0.7F), 0, 0, 0);
                        } else {
                            content.setSpan(new RelativeSizeSpan(1.2F), 0, content.length(), 0);
                        }
                    }
                    balanceText.setText(content);
                    return;
                case 10:
                    // Case 10 fetches the handler from the app component again instead of using
                    // the field. When it is null the message is dropped.
                    IBalanceHandler balanceService = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
                    if (balanceService != null) {
                        balanceService.handleAction(AccountFragmentActivity.this,
                                IBalanceHandler.OnAction.REFRESH);
                        return;
                    }
            }
        }
    };

    /**
     * Both callbacks route their work through uiHandler, so view updates run on that handler's
     * thread.
     */
    public IBalanceHandler.BalanceListener balanceListener = new IBalanceHandler.BalanceListener() {

        @Override
        public void onBalanceChanged(final Balance balance) {
            uiHandler.sendMessage(uiHandler.obtainMessage(5, balance.balanceText));
        }

        @Override
        public void onBalanceLoaded(final CopyOnWriteArrayList<BonusItem> bonuses) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the bonus rows from scratch on each load, so repeated loads never
                    // duplicate rows.
                    bonusItemsSection.removeAllViews();

                    LayoutInflater vi = getLayoutInflater();

                    for (BonusItem bonus : bonuses) {

                        View view = vi.inflate(R.layout.bonus_list_row, null);
                        TextView desc = (TextView) view.findViewById(R.id.bonus_min_desc);
                        TextView value = (TextView) view.findViewById(R.id.bonus_min_left);

                        desc.setText(bonus.type);
                        value.setText(getString(R.string.account_left, String.valueOf(bonus.minimum)));

                        bonusItemsSection.addView(view);
                    }

                    // The empty-state text shows only when the list has no bonuses.
                    if (bonuses.size() > 0)
                        bonusEmptyText.setVisibility(View.GONE);
                    else
                        bonusEmptyText.setVisibility(View.VISIBLE);
                }
            });
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase data and signature arrive as extras of the result intent.
        if (requestCode == REQUEST_CODE) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Only a successful purchase is finalized. The token is parsed first, so bad purchase
            // JSON throws before either thread starts. Finalization then runs on a new thread
            // because it makes a blocking HTTP call, and a NotifyThread starts for the token
            // beside it.
            if (resultCode == RESULT_OK) {
                try {
                    String purchaseToken = (new JSONObject(purchaseData)).getString("purchaseToken");
                    final String finalPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    final String finalSignature = signature;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            finalizeTransactions(AccountFragmentActivity.this, finalPurchaseData, finalSignature);
                        }
                    })).start();
                    (new NotifyThread(billingConnection, purchaseToken)).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a warning dialog that cannot be cancelled and whose OK button finishes the activity.
     * A null title leaves the dialog without one.
     */
    public final Dialog createErrorDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_list);
        context = this;

        // The connection must exist before binding, because bindService takes its
        // ServiceConnection. Binding goes through the application context, which onPause also uses
        // to unbind.
        billingConnection = new BillingConnection();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent target only the Play Store billing service.
        intent.setPackage("com.android.vending");
        boolean result = getApplicationContext().bindService(intent, billingConnection.connection, BIND_AUTO_CREATE);
        // False means the bind could not start. This is only logged, and billingService then stays
        // null.
        AppLog.Logger.info("RechargeActivity google service bind result: " + result);

        topBar = this.findViewById(R.id.top_bar);
        // The top bar and the recharge list start hidden.
        topBar.setVisibility(View.GONE);

        rechargeList = (LinearListView) findViewById(R.id.recharge_list);
        rechargeList.setVisibility(View.GONE);

        webPaymentsRow = (TextView) findViewById(R.id.row_web_payments);
        webPaymentsRow.setVisibility(View.VISIBLE);
        getMoreRow = (TextView) findViewById(R.id.row_get_more);

        bonusSection = (LinearLayout) findViewById(R.id.bonus_section);
        bonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
        bonusEmptyText = (TextView) findViewById(R.id.bonus_empty_text);

        balanceText = (TextView) findViewById(R.id.recharge_balance);
        balanceHandler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
        // With no balance handler, no listener is registered and no balance is drawn at start.
        if (balanceHandler != null) {

            balanceHandler.addListener(balanceListener);

            Balance balance = balanceHandler.getBalance();

            if (balance != null) {
                // Draws any cached balance at once instead of waiting for a change event.
                uiHandler.sendMessage(uiHandler.obtainMessage(5, balance.balanceText));
            }

        }

        // Queued after the cached-balance message on the same handler, so the cached value shows
        // before the refresh request is made.
        uiHandler.sendEmptyMessage(10);

        plansRow = (LinearLayout) findViewById(R.id.row_plans);
        numbersRow = (LinearLayout)findViewById(R.id.row_numbers);
        ratesRow = (LinearLayout)findViewById(R.id.row_rates);
        transferRow = (LinearLayout) findViewById(R.id.row_transfer);
        mobileTopupRow = (LinearLayout) findViewById(R.id.row_mobile_topup);

        offersText = (TextView) findViewById(R.id.offers);

        // Numbers, plans, web payments and offers are shown, while transfer and mobile top-up are
        // hidden. The rates row keeps its layout's visibility.
        numbersRow.setVisibility(View.VISIBLE);
        numbersRow.setOnClickListener(new NumbersClickListener(this));

        plansRow.setVisibility(View.VISIBLE);
        plansRow.setOnClickListener(new PlansClickListener(this));

        ratesRow.setOnClickListener(new RatesClickListener(this));

        transferRow.setVisibility(View.GONE);

        mobileTopupRow.setVisibility(View.GONE);

        offersText.setVisibility(View.VISIBLE);

        webPaymentsRow.setOnClickListener(new WebPaymentsClickListener(this));

        getMoreRow.setOnClickListener(new GetMoreClickListener(this));

        (new DialogPresenter(this, true)).execute(new Void[0]);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                return createErrorDialog(getString(R.string.billing_cannot_connect_title),
                        getString(R.string.billing_cannot_connect_message,
                                accountName));
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                return createErrorDialog(getString(R.string.billing_not_supported_title),
                        getString(R.string.billing_not_supported_message));
            case DIALOG_USE_OTHER_PAYMENT_ID:
                return createErrorDialog(getString(R.string.billing_not_supported_title),
                        getString(R.string.regstate_default_error));
            default:
                return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the balance handler from calling back into a destroyed activity.
        if (balanceHandler != null) {
            balanceHandler.removeListener(balanceListener);
            balanceHandler = null;
        }
    }

    @Override
    public void onPause() {
        // Unbinds only when the activity is finishing and the service is currently connected. Any
        // exception from unbinding is logged and ignored.
        if (isFinishing() && billingConnection != null) {
            try {
                if (billingConnection.billingService != null) {
                    // the service was bound through the application context
                    getApplicationContext().unbindService(billingConnection.connection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The bonus section is hidden on every resume, even though onBalanceLoaded still fills its
        // rows.
        bonusSection.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends one purchase and its signature to the server and collects the notification ids of
     * products it accepted. SyncTask runs the HTTP request synchronously, so callers use a worker
     * thread, as onActivityResult does. On an OK response with values, each value is parsed as
     * JSON with status, notificationId and orderId. Status "0" adds the id to the list, and any
     * other status is logged with the server message. An OK response without values returns an
     * empty list without refreshing the balance.
     */
    public static List<String> finalizeTransactions(AccountFragmentActivity accountFragmentActivity, String purchaseData, String signature) {
        AccountFragmentActivity contextRef = accountFragmentActivity;
        List<String> notificationIdList = new ArrayList();

        HttpActionTask task = accountFragmentActivity.new SyncTask(accountFragmentActivity);
        task.onPreExecute();
        IHttpAction action = new FinalizeTransactionAction(purchaseData, signature);
        HttpActionResponse response = task.doInBackground(action);
        String[] products;

        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            products = response.getValues();
            if (products != null) {
                // Refreshes the balance before parsing, so the refresh happens even when every
                // product is rejected.
                accountFragmentActivity.balanceHandler.handleAction(contextRef, IBalanceHandler.OnAction.REFRESH);
                try {
                    for (String requestResponse : products) {
                        JSONObject result = new JSONObject(requestResponse);
                        String status = result.getString("status");
                        String notificationId = result.getString("notificationId");
                        String orderId = result.getString("orderId");
                        if ("0".equals(status)) {
                            notificationIdList.add(notificationId);
                            AppLog.Logger.info(String.format("BillingService.FinalizeTransaction OK, will send notification to Google Checkout for product orderId:%s, notificationId:%s", orderId, notificationId));
                        } else {
                            AppLog.Logger.info(String.format("BillingService.FinalizeTransaction FAIL, product will not notify orderId:%s, notificationId:%s status:%s reason:%s", orderId, notificationId, status, result.getString("message")));
                        }
                    }
                    return notificationIdList;
                } catch (JSONException e) {
                    // A parse error or missing key stops the loop, and the ids collected so far
                    // are returned below.
                    AppLog.Logger.error("BillingService: problem with parsing response", e);
                }
            }
        } else {
            // A non-OK response still refreshes the balance, and the method returns an empty list.
            accountFragmentActivity.balanceHandler.handleAction(contextRef, IBalanceHandler.OnAction.REFRESH);
            AppLog.Logger.warn("BillingService.FinalizeTransaction FAILED");
        }
        return notificationIdList;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.account_title);
    }
}

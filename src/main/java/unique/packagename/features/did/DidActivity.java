/*
 * Screen for browsing and ordering numbers. onCreate binds the layout, hides the buy and numbers
 * sections, disables ordering and wires spinner and button listeners that each receive this
 * activity. Those listeners drive the screen through the public fields and the static
 * setOrderState and setBuySectionVisible helpers, which forward to updateOrderState and
 * showBuySection. showBuySection(true) starts a NumbersLoadThread, onResume reloads numbersLoader,
 * and onStop posts a progress-dialog dismiss.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.callmama.rcs.R;

import app.core.features.AppComponent;
import app.core.features.did.AreaSelectedListener;
import app.core.features.did.BuyShowClickListener;
import app.core.features.did.CountrySelectedListener;
import app.core.features.did.DidRepository;
import app.core.features.did.NumbersAdapter;
import app.core.features.did.NumbersLoadThread;
import app.core.features.did.NumbersLoader;
import app.core.features.did.NumbersLoaderListener;
import app.core.features.did.OrderClickListener;
import app.core.features.did.OrderFlow;
import app.core.features.did.PeriodSelectedListener;
import app.core.features.did.PriceCalculator;
import app.core.BaseActivity;

import app.callutil.ProgressDialogHolder;
import app.callutil.DismissProgressTask;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.widget.LinearListView;

public class DidActivity extends BaseActivity {

    /**
     * True between onStart and onStop.
     */
    public boolean started;
    public Context activityContext;
    public Handler handler = new Handler();
    public Spinner countrySpinner;
    public Spinner areaSpinner;
    public Spinner periodSpinner;
    public LinearLayout orderButton;
    public LinearListView numbersList;
    public LinearLayout numbersSection;
    public LinearLayout buySection;
    public Button buyShowButton;
    public LinearLayout buyNewSection;

    public PriceCalculator priceCalculator;

    public NumbersLoader numbersLoader;
    public NumbersAdapter numbersAdapter;
    public boolean canEdit;
    /**
     * Holds the last value passed to updateOrderState, stored even when it is neither 1 nor 2.
     */
    public int mode;
    public OrderFlow orderFlow;

    public ProgressDialogHolder postHelper;
    public DidRepository didRepository;

    /**
     * These forward to the instance methods so that listener classes holding the activity can
     * change its state.
     */
    public static void setOrderState(DidActivity activity, int mode) {
        activity.updateOrderState(mode);
    }

    public static void setBuySectionVisible(DidActivity activity, boolean visible) {
        activity.showBuySection(visible);
    }

    public final void showBuySection(boolean visible) {
        // Showing the buy section hides the buy-new section and starts a fresh load thread on
        // every call. Hiding it does the reverse and loads nothing, so onCreate can call it before
        // numbersLoader exists.
        if (visible) {
            buySection.setVisibility(View.VISIBLE);
            buyNewSection.setVisibility(View.GONE);
            if (numbersLoader != null) {
                NumbersLoadThread loadTask = new NumbersLoadThread(numbersLoader);
                loadTask.start();

            }
        } else {
            buySection.setVisibility(View.GONE);
            buyNewSection.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.did_title);
    }

    // Mode 1 disables the order button, mode 2 enables it
    public final void updateOrderState(int mode) {
        this.mode = mode;
        // Any mode other than 1 or 2 leaves the button as it was.
        if (mode != 1) {
            if (mode == 2) {
                orderButton.setEnabled(true);
            }
        } else {
            orderButton.setEnabled(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.did_activity);

        activityContext = this;

        // postHelper holds the progress dialog state that onStop later dismisses under a lock.
        postHelper = new ProgressDialogHolder(this);

        buySection = (LinearLayout) findViewById(R.id.buy_section);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        periodSpinner = (Spinner) findViewById(R.id.period_spinner);
        areaSpinner = (Spinner) findViewById(R.id.area_spinner);
        orderButton = (LinearLayout) findViewById(R.id.order);
        numbersList = (LinearListView) findViewById(R.id.numbers_list);
        numbersSection = (LinearLayout) findViewById(R.id.numbers_section);
        buyNewSection = (LinearLayout) findViewById(R.id.buy_new_section);
        buyShowButton = (Button) findViewById(R.id.buy_show);
        // Runs after every findViewById call because it sets visibility on buySection and
        // buyNewSection.
        showBuySection(false);
        numbersSection.setVisibility(View.GONE);
        // The loader reports its results back through a NumbersLoaderListener bound to this
        // activity.
        numbersLoader = new NumbersLoader(activityContext, new NumbersLoaderListener(this));
        // Ordering starts disabled until a listener switches the mode to 2.
        updateOrderState(1);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        areaSpinner.setOnItemSelectedListener(new AreaSelectedListener(this));
        periodSpinner.setOnItemSelectedListener(new PeriodSelectedListener(this));
        orderButton.setOnClickListener(new OrderClickListener(this));
        buyShowButton.setOnClickListener(new BuyShowClickListener(this));

        IBalanceHandler handler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.did_buy, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_did_edit) {
            if (numbersAdapter != null) {
                // Flips the adapter's edit mode and redraws the list; this does nothing until
                // numbersAdapter has been assigned.
                numbersAdapter.editMode = !numbersAdapter.editMode;
                numbersAdapter.notifyDataSetChanged();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_did_edit);
        if (item != null) {
            // The edit action is shown and usable only while canEdit is true.
            item.setVisible(canEdit);
            item.setEnabled(canEdit);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // The numbers reload each time the screen returns to the foreground, before the superclass
        // resume runs.
        numbersLoader.reload();
        super.onResume();
    }

    @Override
    public void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        // The dismiss is posted to the helper's handler rather than run directly, and this happens
        // while holding the lock on postHelper.
        synchronized (postHelper) {
            postHelper.handler.post(new DismissProgressTask(postHelper));
        }
        started = false;
        super.onStop();
    }
}

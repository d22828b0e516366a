package app.core.features;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;

import app.balance.BalanceHandler;
import app.places.LocationJson;
import app.rates.HttpRateChecker;
import app.rates.RateChecker;

import core.data.db.DatabaseHelper;

import unique.packagename.VippieApplication;
import unique.packagename.db.DataProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.features.balance.IBalanceHandler;

/**
 * The components the screens share for the life of the process: the balance cache, the rate
 * checker, the map model and the events database.
 */
public class AppComponent implements ComponentHolder {

    private static AppComponent instance;

    public final IBalanceHandler balanceHandler = new BalanceHandler();

    public final RateChecker rateChecker = new HttpRateChecker();

    public final LocationJson locationJson = new LocationJson();

    private DatabaseHelper database;

    public static synchronized AppComponent getInstance() {
        if (instance == null) {
            instance = new AppComponent();
        }
        return instance;
    }

    /**
     * The helper of the events database. In the app's own process this is the one the events
     * provider opened, so both share a connection; only when the provider can't be reached is a
     * helper of its own made.
     */
    public synchronized DatabaseHelper getDatabase() {
        if (database == null) {
            Context context = VippieApplication.instance;
            ContentProviderClient client = context.getContentResolver()
                    .acquireContentProviderClient(EventsContract.CONTENT_URI);
            if (client != null) {
                ContentProvider provider = client.getLocalContentProvider();
                if (provider instanceof DataProvider) {
                    database = ((DataProvider) provider).dbHelper;
                }
                client.release();
            }
            if (database == null) {
                database = new DatabaseHelper(context);
            }
        }
        return database;
    }
}

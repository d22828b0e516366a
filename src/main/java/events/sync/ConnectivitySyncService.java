/*
 * Starts a background HandlerThread whose handler sends local changes to subtype-0 events through
 * their factories. It runs only while a network connection is up. Both a content observer on the
 * events URI and a network-up listener remove any pending message 1 and post a new one 500 ms
 * later, so bursts of changes or reconnects collapse into one pass. Each pass runs the factory for
 * every matching row's type and subtype, or clears rows that have no factory. Afterwards it
 * schedules a server sync once the account marks its first full sync as finished. All state is
 * static and shared, so start must run before either callback fires.
 */
package events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Date;

import app.account.AccountAuthenticator;
import n.a.t0.network.NetworkConnectionMonitor;
import n.a.t0.network.NetworkMonitor;
import n.a.t0.network.NetworkMonitorListener;
import app.attachment.events.EventFactoryRegistry;
import events.sync2.EventsSyncService;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

public class ConnectivitySyncService {

    /**
     * Set on the first start, so later calls skip creating a second thread, observer and monitor.
     */
    public static boolean started = false;

    public static ConnectivitySyncHandler handler;
    public static ConnectivitySyncObserver observer;
    public static NetworkConnectionMonitor connectivityMonitor;

    public static void start(Context context) {
        if(!started) {
            started = true;

            HandlerThread thread = new HandlerThread("EventsService", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            Looper looper = thread.getLooper();
            // The application context is kept so the handler does not hold on to a short-lived
            // caller context.
            ConnectivitySyncService.handler = new ConnectivitySyncHandler(looper, context.getApplicationContext());
            observer = new ConnectivitySyncObserver(ConnectivitySyncService.handler);
            // Passing true for notifyForDescendants makes changes to any URI below EVENTS_URI
            // trigger the observer.
            context.getContentResolver().registerContentObserver(EventsContract.EventColumns.EVENTS_URI, true, observer);


            connectivityMonitor = new NetworkConnectionMonitor(context);
            connectivityMonitor.start3();
            connectivityMonitor.listeners.add(networkListener);
        }
    }

    /**
     * Only transitions to up schedule a pass; a lost connection is ignored here and is re-checked
     * when the message runs.
     */
    public static NetworkMonitorListener networkListener = new NetworkMonitorListener() {
        @Override
        public void onNetworkChanged(final NetworkMonitor networkMonitor, boolean up, final Context context) {
            if(up) {
                handler.removeMessages(1);
                // Removing before re-posting debounces: five network-up events within 500 ms yield
                // a single message 1.
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }
    };

    public static class ConnectivitySyncHandler extends Handler {
        public Context context;

        public ConnectivitySyncHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 1) {
                boolean up = false;

                // up stays false when there is no monitor or no cached network info, and then
                // nothing is processed. If the cached info says disconnected, the active network
                // and local IP are refreshed from ConnectivityManager and checked again, so a
                // stale "down" does not block a pass.
                if (connectivityMonitor != null) {
                    NetworkInfo networkInfo = connectivityMonitor.lastNetworkInfo;
                    if(networkInfo!=null) {
                        up = networkInfo.isConnected();
                        if(!up) {
                            connectivityMonitor.lastNetworkInfo = ((ConnectivityManager) connectivityMonitor.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            connectivityMonitor.lastIpAddress = connectivityMonitor.getLocalIpAddress();
                            up = connectivityMonitor.lastNetworkInfo != null && connectivityMonitor.lastNetworkInfo.isConnected();
                        }
                    }
                }

                if(up) {
                    // Selects dirty, non-deleted (deleted > -1) subtype-0 rows that have no
                    // process timestamp or one earlier than the current time in milliseconds. The
                    // other service handles the subtype != 0 rows.
                    Cursor cursor = context.getContentResolver().query(
                            EventsContract.EventColumns.EVENTS_THREAD_URI, EventsContract.EventColumns.THREAD_PROJECTION,
                            "dirty > 0 AND (process_timestamp is null OR process_timestamp < ?) AND deleted>-1 AND subtype=0",
                            new String[]{Long.toString(new Date().getTime())}, null);
                    if (cursor!=null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                // Columns 6 and 7 of THREAD_PROJECTION are read as type and
                                // subtype, as the warning text shows.
                                IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
                                // With no factory, the row is saved with empty status text and
                                // dirty 0. It then no longer matches dirty > 0 and is not picked
                                // up again on every pass.
                                if (factory == null) {
                                    EventData data = new EventData(cursor);
                                    Log.w("EventsService","cannot bind a factory to type:"+cursor.getInt(6)+" and subtype:"+cursor.getInt(7)+" data:"+data);
                                    data.statusText = "";
                                    data.dirty = 0l;
                                    data.save(context, true);
                                } else {
                                    // The factory builds the event from the current cursor row,
                                    // then handles it as a deletion or as a change.
                                    EventData data = factory.fromCursor(cursor);
                                    String message = "process event:"+data;
                                    if (data.isDeleted())
                                        factory.processDeleted(context, data);
                                    else
                                        factory.processChanged(context, data);
                                }
                            }
                        }

                        cursor.close();
                    }

                    // schedule a sync only once the first full sync has finished
                    Account account = AccountAuthenticator.getAccount(context);
                    // The user-data flag must be exactly the string "true"; a missing value or
                    // null account skips scheduling.
                    if (account != null && "true".equals(AccountManager.get(context)
                            .getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"))) {
                        // The imported name refers to events.sync2.EventsSyncService, not the
                        // class of the same name in this package.
                        EventsSyncService.scheduleSync(context);
                    }
                }
            }
        }
    }

    /**
     * Passing the handler to super makes change callbacks run on the background thread.
     */
    public static class ConnectivitySyncObserver extends ContentObserver {
        public ConnectivitySyncObserver(Handler handler) {
            super(handler);
        }

        /**
         * The one-argument form does nothing; only the two-argument form, which receives the
         * changed URI, schedules a pass.
         */
        @Override
        public void onChange(boolean selfChange) {
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Same debounce as the network listener: any pending pass is replaced by one 500 ms
            // later.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }
}

/*
 * Runs EventsSyncAdapter on a private background thread, driven by network changes rather than the
 * framework's sync manager. scheduleSync starts the thread, the network monitor and the single
 * adapter on its first call. Every call then replaces any waiting message 0 with a new one due
 * after 3 seconds, so a burst of calls or reconnects produces one sync. SyncHandler turns that
 * message into an onPerformSync call on the handler thread.
 */
package events.sync2;

import android.content.Context;
import android.content.SyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.account.AccountAuthenticator;
import n.a.t0.network.NetworkConnectionMonitor;
import n.a.t0.network.NetworkMonitor;
import n.a.t0.network.NetworkMonitorListener;

public class EventsSyncService {

    /**
     * Guards only the one-time creation of syncAdapter.
     */
    public static final Object lock = new Object();
    public static final NetworkMonitorListener connectionListener;
    public static EventsSyncAdapter syncAdapter;
    public static SyncHandler handler;
    /**
     * Set on the first scheduleSync call and never reset here, so later calls only reuse or
     * recreate the handler and post the delayed message.
     */
    public static boolean started;


    static {
        connectionListener =  new NetworkMonitorListener() {
            @Override
            public void onNetworkChanged(NetworkMonitor monitor, boolean isConnected, Context context) {
                // Only a change to connected schedules a sync; disconnects are ignored.
                if (isConnected){
                    scheduleSync(context);
                }
            }
        };
    }

    public static void scheduleSync(Context context){
        if (!started){
            started = true;
            HandlerThread handlerThread = new HandlerThread("EventsSyncService", 0);
            handlerThread.start();
            handler = new SyncHandler(handlerThread.getLooper(), context.getApplicationContext());
            NetworkConnectionMonitor monitor = new NetworkConnectionMonitor(context.getApplicationContext());
            monitor.start3();
            monitor.listeners.add(connectionListener);
            synchronized (lock) {
                // On the first call the message is posted only when the adapter is created here,
                // so the handler never runs before syncAdapter is set.
                if (syncAdapter == null) {
                    syncAdapter = new EventsSyncAdapter(context.getApplicationContext(), true);
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        } else {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("EventsSyncService", 0);
                handlerThread.start();
                handler = new SyncHandler(handlerThread.getLooper(), context.getApplicationContext());
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            } else {
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }


    public static final class SyncHandler extends Handler {

        public final Context context;

        public SyncHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler thread for the authenticator's current account, with null
            // extras, authority and provider and a fresh SyncResult whose outcome nothing reads
            // afterwards.
            syncAdapter.onPerformSync(AccountAuthenticator.getAccount(context), null, null, null, new SyncResult());
        }
    }

}

/*
 * Starts a background HandlerThread that sends local changes to events with a non-zero subtype
 * through their factories. Any change under the events URI removes a pending message 1 and posts a
 * new one 500 ms later, so bursts collapse into one pass. There is no connectivity check. Each
 * pass queries dirty, unprocessed, non-deleted rows and lets the factory for each row's type and
 * subtype handle it as deleted or changed. Rows with no factory have their dirty flag cleared. A
 * server sync is scheduled afterwards once the account marks its first full sync as finished. The
 * handler and observer are static, so start must run before the observer's callbacks.
 */
package events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Date;

import app.account.AccountAuthenticator;
import app.attachment.events.EventFactoryRegistry;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

public class EventsSyncService {

    /**
     * Set on the first start, so later calls skip creating another thread and observer.
     */
    public static boolean started = false;

    public static SyncHandler handler;
    public static SyncObserver observer;

    public static void start(Context context) {
        if(!started) {
            started = true;

            HandlerThread thread = new HandlerThread("EventsService", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            Looper looper = thread.getLooper();
            handler = new SyncHandler(looper, context.getApplicationContext());
            observer = new SyncObserver(handler);
            // Passing true watches every URI below EVENTS_URI, not just the exact one.
            context.getContentResolver().registerContentObserver(EventsContract.EventColumns.EVENTS_URI, true, observer);
        }
    }

    public static class SyncHandler extends Handler {
        public Context context;

        public SyncHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 1) {
                // Mirrors the connectivity service's query with subtype!=0, so the two handlers
                // split the dirty rows by subtype. A row is eligible only if its process_timestamp
                // is null or earlier than the current time in milliseconds.
                Cursor cursor = context.getContentResolver().query(
                        EventsContract.EventColumns.EVENTS_THREAD_URI, EventsContract.EventColumns.THREAD_PROJECTION,
                        "dirty > 0 AND (process_timestamp is null OR process_timestamp < ?) AND deleted>-1 AND subtype!=0",
                        new String[]{Long.toString(new Date().getTime())}, null);
                if (cursor!=null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            // Columns 6 and 7 are read as type and subtype, matching the log text.
                            IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
                            // Without a factory, the row is saved with dirty 0 and empty status so
                            // it drops out of the dirty > 0 selection.
                            if (factory == null) {
                                EventData data = new EventData(cursor);
                                Log.w("EventsService","cannot bind a factory to type:"+cursor.getInt(6)+" and subtype:"+cursor.getInt(7)+" data:"+data);
                                data.statusText = "";
                                data.dirty = 0l;
                                data.save(context,true);
                            }else{
                                EventData data = factory.fromCursor(cursor);
                                String message = "process event:"+data;
                                if(data.isDeleted())
                                    factory.processDeleted(context,data);
                                else
                                    factory.processChanged(context,data);
                            }
                        }
                    }
                    cursor.close();
                }

                // schedule a sync only once the first full sync has finished
                Account account = AccountAuthenticator.getAccount(context);
                // Runs on every message 1, even when no rows matched, but only if the account flag
                // equals "true".
                if (account != null && "true".equals(AccountManager.get(context)
                        .getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"))) {
                    // Fully qualified, because the simple name EventsSyncService here means this
                    // class.
                    events.sync2.EventsSyncService.scheduleSync(context);
                }
            }
        }
    }

    public static class SyncObserver extends ContentObserver {
        public SyncObserver(Handler handler) {
            super(handler);
        }

        /**
         * Only the two-argument callback schedules work; this one is left empty.
         */
        @Override
        public void onChange(boolean selfChange) {
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Replaces any pending message 1 with one 500 ms later, so a burst of changes yields
            // one pass.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }
}

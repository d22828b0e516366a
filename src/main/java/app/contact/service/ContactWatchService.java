package app.contact.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Started service that registers a contacts observer from its own background looper each time a
 * start request arrives.
 */
public class ContactWatchService extends Service {
    public Looper serviceLooper;
    public ContactWatchHandler handler;

    // Handler that receives messages from the thread
    public final class ContactWatchHandler extends Handler {
        public ContactWatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {

                ContactWatchService self = ContactWatchService.this;
                try {
                    // Every start request registers another observer, so repeated starts add
                    // observers rather than replacing one.
                    self.getApplication().getContentResolver()
                            .registerContentObserver(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    true,
                                    new ContactObserver(new Handler(),
                                            self.getApplicationContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCreate() {
        Log.e("ContatWaServic","oncreate");
        // Start up the thread running the service. A separate thread is used
        // so the process's main thread is not blocked; it runs at background priority.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        // onStartCommand always follows onCreate, so the handler exists before the first message
        // is sent.
        handler = new ContactWatchHandler(serviceLooper);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ContatWaServic","onStartCommand");
        // For each start request, send a message carrying the start ID to the handler
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

}

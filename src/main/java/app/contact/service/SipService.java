/*
 * Runs the SIP stack's lifecycle on a dedicated handler thread and exposes static call, messaging,
 * presence and account operations that delegate to SipManager2 or PJSIPWrapper. init starts the
 * thread, installs a logging uncaught-exception handler and launches a SipInitRunnable. Later
 * INIT, DEINIT and FINISH requests travel as messages to ServiceHandler, and DeinitReceiver turns
 * a broadcast into a delayed DEINIT. The deinitPending flag defers an INIT that arrives while a
 * DEINIT is queued. A DEINIT only queues FINISH when no INIT is waiting, so a stop does not cancel
 * a newer start. Native wrapper calls are made while holding SipManager2.lock.
 */
package app.contact.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import app.settings.callbacks.AppSettings;

import lib.voip.log.AppLog;

import org.webrtc.R;

import app.sip.SipException;
import app.sip.SipManager2;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;

public class SipService {

    /**
     * Receives the DEINIT_ACTION broadcast built by createDeinitIntent and queues MSG_DEINIT on
     * serviceHandler after the requested delay. serviceHandler is static and set by init, so init
     * must have run before a broadcast arrives.
     */
    public static class DeinitReceiver extends BroadcastReceiver {
        public DeinitReceiver(SipInitRunnable runnable) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (DEINIT_ACTION.equals(action)) {

                // A missing extra gives 0, so the DEINIT is queued for immediate handling.
                int delay = intent.getIntExtra("delay", 0);

                // Locking on the class serializes this block with scheduleInit, which is static
                // synchronized and reads the same message queue and flag.
                synchronized (SipService.class) {
                    AppLog.Logger.info("SipService scheduling DEINIT - delay:" + delay);

                    // Clears any INIT deferred behind an earlier DEINIT, so this new deinit
                    // request wins over a start that was waiting.
                    deinitPending = false;

                    // A DEINIT that is already queued keeps its original time and is not
                    // rescheduled, so repeated broadcasts do not push it later.
                    if (serviceHandler.hasMessages(MSG_DEINIT) == false) {
                        serviceHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
                        AppLog.Logger.info("SipService scheduled DEINIT");
                    }
                    else {
                        AppLog.Logger.error("SipService DEINIT already scheduled");
                    }
                }
            }
        }
    }

    /**
     * Logs every stack frame of an uncaught throwable, one line each in the form class:method
     * (file:line). It then passes the throwable to the handler that was installed before, so
     * normal crash handling still happens.
     */
    public static class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

        public Thread.UncaughtExceptionHandler defaultHandler;

        public LoggingExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {

            defaultHandler = previousHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {

            if (e != null) {

                StackTraceElement[] stackTrace = e.getStackTrace();

                if (stackTrace != null) {

                    for (StackTraceElement element : stackTrace) {

                        String fmt = String.format("%s:%s (%s:%d)", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber());
                        AppLog.Logger.error(fmt);
                    }
                }
            }

            // With no previous handler, the throwable is only logged.
            if (defaultHandler != null) {

                defaultHandler.uncaughtException(thread, e);
            }
        }
    }

    private static final String TAG = "SipService";

    private static final int MSG_INIT = 1;

    private static final int MSG_DEINIT = 2;

    private static final int MSG_FINSH = 3;

    /**
     * The action is the fully qualified class name plus a suffix, giving
     * app.contact.service.SipService.SERVICE_DEINIT.
     */
    public static final String DEINIT_ACTION = SipService.class.getName() + ".SERVICE_DEINIT";

    public static HandlerThread serviceThread = null;

    public static ServiceHandler serviceHandler;

    public static WifiManager.WifiLock wifiLock;

    public static WifiManager.WifiLock highPerfWifiLock;

    /**
     * Set when scheduleInit finds a DEINIT already queued. deinit consumes the flag and calls
     * scheduleInit once its teardown is done.
     */
    public static boolean deinitPending;

    public static BroadcastReceiver deinitReceiver;

    /**
     * Application context captured by init; acquireWifiLocks and deinit use it, so they need init
     * to have run first.
     */
    public static Context appContext;

    /**
     * Guards init against running twice; stop resets it.
     */
    public static boolean initialized = false;

    /**
     * Handles messages on serviceThread, so INIT, DEINIT and FINISH run one at a time in queue
     * order.
     */
    public static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_INIT:
                    // Initialization runs on its own thread, which leaves this looper free to take
                    // a following DEINIT or FINISH.
                    new Thread(new SipInitRunnable()).start();
                    break;

                case MSG_DEINIT:
                    deinit();

                    synchronized (SipService.class) {
                        AppLog.Logger.info("SipService scheduling FINISH");
                        // A queued INIT means a restart is wanted. In that case FINISH is not
                        // queued and the thread is kept alive.
                        if (serviceHandler.hasMessages(MSG_INIT) == false) {
                            serviceHandler.sendEmptyMessage(MSG_FINSH);
                            AppLog.Logger.info("SipService scheduled finish");
                        }
                        else {
                            AppLog.Logger.info("SipService FINISH not scheduled because of pending INIT");
                        }
                    }

                    break;

                case MSG_FINSH:
                    AppLog.Logger.info("SipService stopping...");
                    // stop runs deinit a second time and then quits serviceThread. Messages still
                    // queued, or sent afterwards, are not delivered.
                    stop();
                    break;
            }
        }
    }

    /**
     * Builds the broadcast that DeinitReceiver handles; delay is in milliseconds, as passed to
     * sendEmptyMessageDelayed.
     */
    public static Intent createDeinitIntent(int delay) {
        Intent intent = new Intent(DEINIT_ACTION);
        intent.putExtra("delay", delay);
        return intent;
    }

    /**
     * Releases the Wi-Fi locks first. If SipManager2 reports initialized, it drops the stored
     * deinit receiver and releases the SIP stack; afterwards it starts any INIT deferred behind
     * this DEINIT. Every exception is logged and swallowed, so callers such as stop continue.
     */
    public static void deinit() {
        try {
            releaseWifiLocks();

            AppLog.Logger.info(TAG + " deiniting...");

            // Reads the flag under the class lock and works outside it, so the release does not
            // block scheduleInit or the receiver.
            boolean isInitialized;
            synchronized (SipService.class) {
                isInitialized = SipManager2.initialized;
            }

            if (isInitialized) {
                {
                    if (deinitReceiver != null) {
                        try {
                            appContext.unregisterReceiver(deinitReceiver);
                        }
                        catch (Exception e) {
                            AppLog.Logger.error(TAG +" error while unregistering receiver");
                        }
                        // Cleared even when unregistering failed, so a later deinit does not try
                        // again.
                        deinitReceiver = null;
                    }
                }

                AppLog.Logger.verbose(TAG + ": Releasing...");

                try {
                    SipManager2.release();
                }
                catch (SipException e) {
                    AppLog.Logger.exception(e);
                }

                AppSettings settings = (AppSettings) VippieApplication.getAccount();
                settings.getReleaseOption().booleanValue();

                AppLog.Logger.verbose(TAG + ": Releasing - finished");

                AppLog.Logger.info(TAG + " deinited");
            }
            else {
                AppLog.Logger.warn(TAG + " deinit skipped - service not inited");
            }

            // Example: scheduleInit is called while a DEINIT is queued and sets the flag. When
            // that DEINIT runs here, the flag is cleared and MSG_INIT is queued, so
            // ServiceHandler's DEINIT case then sees a pending INIT and skips FINISH.
            if (deinitPending == true) {
                AppLog.Logger.info(TAG + " scheduling waiting INIT");
                deinitPending = false;

                scheduleInit();
            }
        }
        catch (Exception e) {
            AppLog.Logger.error(TAG + ": Error while deiniting:" + e);
        }
    }

    /**
     * Drops a queued FINISH first, so the thread is not stopped under the new init. If a DEINIT is
     * still queued, INIT is deferred through deinitPending; otherwise MSG_INIT is posted after 100
     * ms. Requires serviceHandler, which init sets.
     */
    public static synchronized void scheduleInit() {

        if (serviceHandler.hasMessages(MSG_FINSH)) {
            AppLog.Logger.info("SipService removed FINISH requests");
            serviceHandler.removeMessages(MSG_FINSH);
        }

        if (serviceHandler.hasMessages(MSG_DEINIT)) {
            deinitPending = true;
            AppLog.Logger.info("SipService INIT will be scheduled after pending DEINIT will be finished");
        }
        else {
            AppLog.Logger.info("SipService MSG_INIT");
            serviceHandler.sendEmptyMessageDelayed(MSG_INIT, 100);
        }
    }

    /**
     * Each lock is released and nulled only if it is currently held. A lock that exists but is not
     * held stays in its field, and acquireWifiLocks then does not create a new one.
     */
    public static synchronized void releaseWifiLocks() {

        if (wifiLock != null) {
            try {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                    AppLog.Logger.info("SipService WIFI_MODE_FULL wifi lock released");
                }
            }
            catch (Exception e) {
                // A failing release leaves the lock in its field, because the exception skips the
                // assignment to null.
                AppLog.Logger.error("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
            }
        }

        if (highPerfWifiLock != null) {
            try {
                if (highPerfWifiLock.isHeld()) {
                    highPerfWifiLock.release();
                    highPerfWifiLock = null;
                    AppLog.Logger.info("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
                }
            }
            catch (Exception e) {
                AppLog.Logger.error("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
            }
        }
    }

    /**
     * Creates and acquires a full-mode and a high-performance Wi-Fi lock, each only when its field
     * is null, and tags both with the application class's simple name. On failure the field is
     * reset to null so a later call retries. Needs appContext from init.
     */
    public static synchronized void acquireWifiLocks() {

        WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiLock == null) {
            try {
                AppLog.Logger.info("SipService acquiring WIFI_MODE_FULL wifi lock...");
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
                if (wifiLock.isHeld() == false) {
                    wifiLock.acquire();
                    AppLog.Logger.info("SipService WIFI_MODE_FULL wifi lock acquired");
                }
            }
            catch (Exception e) {
                AppLog.Logger.error("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
                wifiLock = null;
            }
        }

        {
            if (highPerfWifiLock == null) {
                try {
                    AppLog.Logger.info("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
                    highPerfWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName());
                    if (highPerfWifiLock.isHeld() == false) {
                        highPerfWifiLock.acquire();
                        AppLog.Logger.info("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
                    }
                }
                catch (Exception e) {
                    AppLog.Logger.error("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
                    highPerfWifiLock = null;
                }
            }
        }
    }

    public static void init(Context context) {
        if (initialized == true) {
            return;
        }

        initialized = true;

        appContext = context.getApplicationContext();

        appContext.getString(R.string.app_name);
        // Wraps whatever default handler is current, so that handler still receives the throwable
        // after logging.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(previousHandler));

        // An existing thread is reused; stop quits it and nulls the field, so the next init
        // creates a new one.
        if (serviceThread == null) {
            serviceThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
            serviceThread.start();
        }

        // The handler is rebuilt on each call that gets past the flag, bound to the current
        // thread's looper.
        serviceHandler = new ServiceHandler(serviceThread.getLooper());

        // The first initialization starts directly, not through MSG_INIT, so the 100 ms delay used
        // by scheduleInit does not apply.
        new Thread(new SipInitRunnable()).start();
    }

    /**
     * Runs deinit synchronously on the calling thread, quits serviceThread and clears initialized
     * so init may run again. serviceHandler is only replaced by the next init.
     */
    public static void stop() {
        deinit();

        if (serviceThread != null) {
            serviceThread.quit();
            serviceThread = null;
        }

        initialized = false;
    }

    /**
     * Returns -11 when the stack is not initialized, when callId is negative or when answering
     * throws. Otherwise it returns the status from answering with SIP 200 OK.
     */
    public static int acceptCall(int callId, boolean withVideo) {
        int status = -11;

        try {
            if (SipManager2.initialized == false) {
                AppLog.Logger.warn("PJSIPManager not inited - ignoring accept call");
                return status;
            }

            if (callId >= 0) {
                status = SipManager2.answerCall(callId, 200, withVideo);
            }
            else {
                AppLog.Logger.warn("PJSIPManager answering call with id < 0 ignored");
            }
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
        }

        return status;
    }

    public static void rejectCall(int callId) {
        try {
            if (SipManager2.initialized == false) {
                AppLog.Logger.warn("PJSIPManager not inited - ignoring reject call");
                return;
            }

            // Rejects by answering with SIP 486 Busy Here; the returned status is ignored.
            SipManager2.answerCall(callId, 486, false);
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
        }
    }

    /**
     * Unlike acceptCall, this makes no initialized check. A SipException is logged and not
     * reported to the caller; setCallHold and hangupCall behave the same way.
     */
    public static void transferCall(int callId, SipUri uri) {
        try {
            SipManager2.transferCall(callId, uri);
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
        }
    }

    public static void setCallHold(int callId, boolean hold) {
        try {
            SipManager2.setCallHold(callId, hold);
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
        }
    }

    public static void unregisterAccount() {
        if (SipManager2.initialized == false) {
            AppLog.Logger.warn("PJSIPManager not inited - ignoring unregister");
            return;
        }

        // Calls the native wrapper directly under SipManager2.lock, so it cannot interleave with
        // other wrapper calls made under that lock.
        synchronized (SipManager2.lock) {
            PJSIPWrapper.unregisterAccount2(SipManager2.accountId);
        }
    }

    public static void hangupCall(int callId) {
        try {
            SipManager2.hangupCall(callId);
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
        }
    }

    /**
     * Returns true only when sendInfo returns without a SipException; other exception types
     * propagate to the caller.
     */
    public static boolean registerAccount(String displayName, SipUri serverAddress, String userName, String password) {

        boolean success = false;
        try {
            SipManager2.sendInfo(displayName, serverAddress, userName, password);

            success = true;
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
            success = false;
        }

        return success;
    }

    public static int subscribeForPresence(SipUri username, boolean subscribe) {
        int status = -1;

        if (SipManager2.initialized == false) {
            AppLog.Logger.warn("PJSIPManager not inited - ignoring subscribeForPresence");
            return status;
        }

        // Changes the passed SipUri in place, setting its port and transport suffix from
        // SipManager2 before its URI string is built.
        username.port = SipManager2.sipPort;
        username.transportSuffix = SipManager2.getTransportSuffix();

        AppLog.Logger.warn(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", username, subscribe));

        synchronized (SipManager2.lock) {
            status = PJSIPWrapper.subscribeForPresence(username.getUri(), subscribe);
        }

        return status;
    }

    /**
     * Returns -1 when still not registered after waiting, and 0 without sending when the
     * confirmation id is already pending. Otherwise it returns the wrapper status; a status of 0
     * records the message in pendingTransactions keyed by confirmationId, which is what the
     * duplicate check reads. The caller may be blocked for up to three seconds.
     */
    public static int sendMessage(EventData message) {
        int status = -1;

        // wait up to three seconds for the registration to complete
        for (int i = 4; !SipManager2.isRegistered() && --i > 0; ) {
            SystemClock.sleep(1000);
        }

        // ignore send message if registration status is not success
        if (!SipManager2.isRegistered()) {
            AppLog.Logger.warn("PJSIPManager not inited - send message");
            return status;
        }

        if (SipManager2.pendingTransactions.containsKey(message.confirmationId)) {
            AppLog.Logger.info("PJSIPManager - message already in pending transactions. Send canceled for confId:" + message.confirmationId);
            return 0;
        }

        // Confirmations send only a tag: ~[CONF:id] for state 0, or ~[READ:id] for state 1 not yet
        // read-confirmed. Raw messages send the body unchanged. Others send, for confirmationId
        // 42, ~[ID:42] followed by prefix, metadata and body.
        String msgId = "";
        String contentText;
        if (message.isConfirmation()) {
            if (message.state == 0) {
                msgId = String.format("~[%s:%s]", "CONF", message.confirmationId);
            }
            else if (message.state == 1 && !message.isReadConfirmed()) {
                msgId = String.format("~[%s:%s]", "READ", message.confirmationId);
            }
            else {
                // Any other state leaves msgId empty, so an empty text is sent.
                Log.w("EventData", "Unknow state for event:" + message.toString());
            }
            contentText = msgId;
        }
        else if (message.rawText) {
            contentText = message.getBody();
        }
        else {
            msgId = String.format("~[%s:%s]", "ID", message.confirmationId);
            contentText = msgId + message.getPrefix() + message.getMetadata() + message.getBody();
        }

        String from = new SipUri(SipManager2.userName, SipManager2.domain,
                SipManager2.sipPort, SipManager2.contactAddress, SipManager2.getTransportSuffix()).getUri();

        String mimeType = "text/plain";
        // single-character messages are padded with a space
        String sendText = contentText.length() == 1 ? contentText + " " : contentText;

        SipUri to = message.getRemoteUri();
        // The remote SipUri's transport suffix is overwritten in place to match the account's
        // transport.
        to.transportSuffix = SipManager2.getTransportSuffix();

        // The logged length is that of contentText, before padding.
        AppLog.Logger.info(String.format("PJSIPManager - send message - uri: %s from: %s uri1: %s message: %d char(s) confirmationId: %s", to, from, to, contentText.length(), message.confirmationId));

        synchronized (SipManager2.lock) {
            status = PJSIPWrapper.sendSMS(SipManager2.accountId, sendText, to.getTargetUri(), from, mimeType, null, message.confirmationId);
            AppLog.Logger.info(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, to));

            if (status == 0) {
                SipManager2.pendingTransactions.put(message.confirmationId, message);
            }
        }

        return status;
    }

    public static void resetPjsip() {
        SipManager2.networkChanged();
    }

    /**
     * Maps the wrapper's re-INVITE status to 1 for success (status 0) and to 0 for any failure. It
     * also returns 0 when not initialized, the same value as a failure.
     */
    public static int setVideoEnabled(int callId) {
        int status = 0;
        if (SipManager2.initialized == false) {
            AppLog.Logger.warn("PJSIPManager not inited - ignoring call set video");
            return status;
        }

        synchronized (SipManager2.lock) {
            status = PJSIPWrapper.setCallReInvite(callId);
            if (status == 0) {
                status = 1;
            }
            else {
                Log.e("PJSIPWrapper", "PJSIPWrapper.setCallReinvite: status=" + status);
                status = 0;
            }
        }

        return status;
    }

    /**
     * Delegates to makeCallToParking with the payload; returns -1 on SipException, otherwise
     * SipManager2's result.
     */
    public static int makeCallWithHeader(SipUri target, boolean waitForEarlyMedia, String payload) {

        try {
            return SipManager2.makeCallToParking(target, waitForEarlyMedia, payload);
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);

            return -1;
        }
    }

    /**
     * Returns SipManager2's call result, or -1 when placing the call throws a SipException.
     */
    public static int makeCall(SipUri target, boolean withVideo, boolean waitForEarlyMedia) {

        try {
            return SipManager2.makeCall(target, withVideo, waitForEarlyMedia);
        }
        catch (SipException e) {
            AppLog.Logger.exception(e);
            return -1;
        }
    }

    /**
     * Reads SipManager2.accountId without taking SipManager2.lock or checking initialization.
     */
    public static int getAccountId() {

        return SipManager2.accountId;
    }
}

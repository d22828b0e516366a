/*
 * Sets up the whole process and holds its shared state in static fields, which app code reaches
 * through the static helpers here. On creation it loads native libraries and then starts crash
 * reporting, the image cache, the event bus, storage, analytics, the database and Firebase. SIP
 * commands go through SipHandler, which posts open, close, register and unregister messages to one
 * background looper thread, so they run one at a time in posting order. Three sources drive those
 * commands: connectivity broadcasts (ConnectionReceiver), foreground changes that
 * ForegroundHandler delays and applies together with screen state, and SipListener, which retries
 * failed registrations through the RegistrationScheduler with a growing delay.
 */
package unique.packagename;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDex;

import com.callmama.rcs.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.contacts.Contact;
import com.jalvatra.jni.NativeLibrariesLoader;
import com.jalvatra.sip.SipUri;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

import lib.voip.contacts.ContactAvatarProvider;
import lib.voip.log.AppLog;
import lib.voip.log.Logger;
import sip.base.AbstractSipManager;
import sip.base.ServerListManager;
import sip.base.SipManager2;

import app.core.AppDatabaseHolder;
import app.core.AppImageDownloader;
import app.callutil.AppInfo;
import app.core.callutil.LooperThread;
import app.callutil.RegistrationScheduler;
import app.callutil.ServerUrlBuilder;
import app.core.cleanup.EventCleanupHelper;
import app.core.contacts.ContactInfoHolder;
import app.contact.info.ContactRepository;
import app.core.features.AppComponent;
import app.core.features.ComponentHolder;
import app.profile.ProfileRepository;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import app.core.init.DataInitializer;
import app.registration.signup.SignUpByNumberHandler;
import app.contact.service.ContactWatchService;
import app.contact.service.ContextHolder;
import app.contact.service.SipService;
import app.contact.service.WakeLockHelper;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import app.settings.callbacks.SettingsStore;
import util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class VippieApplication extends Application {

    /**
     * Class name from the last setForeground call that was not ignored, or empty before the first
     * such call; setForeground uses it to drop a CallActivity going to background after another
     * activity has already reported.
     */
    public static String foregroundClassName = "";
    /**
     * Written on ForegroundHandler's thread by message 7 and by checkForeground; checkForeground
     * can only turn it from true to false.
     */
    public static boolean foreground = false;
    /**
     * Set to true by every setForeground call and by ACTION_USER_PRESENT, and to false by
     * ACTION_SCREEN_OFF.
     */
    public static boolean screenOn = false;

    /**
     * Read and set under the class lock in onCreate, so the one-time setup block runs at most once
     * per process.
     */
    public static boolean initialized = false;
    /**
     * When false, a failed registration cancels the retry timer instead of scheduling a new
     * attempt.
     */
    public static boolean autoReregister;
    /**
     * Assigned by initAnalytics; getAnalyticsTracker throws instead of returning null before that.
     */
    public static Tracker analyticsTracker;

    /**
     * Set in the constructor; the static helpers use it as their Context, so they need the
     * Application object to exist first.
     */
    public static Context instance = null;
    /**
     * Created lazily and only once by initDataStore.
     */
    public static WakeLockHelper dataStore;
    /**
     * Created lazily by getDataManager on its first call.
     */
    public static ServerUrlBuilder dataManager;
    /**
     * Created in onCreate; triggerRegister, unregisterSip and ConnectionReceiver call it without a
     * null check, so they must not run before onCreate.
     */
    public static SipHandler sipHandler;

    /**
     * A single thread keeps queued work ordered.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled in attachBaseContext from the base context's assets.
     */
    public static AssetManager assets;
    public static boolean forceBackground = false;
    /**
     * restartMain launches Main only while this is true, and clears it before launching, so the
     * relaunch happens at most once for each time it is set.
     */
    public static boolean pendingLaunch = false;
    public static String extraInfo;

    /**
     * Null after releaseReregisterScheduler; every use here checks for null, so scheduling and
     * cancelling do nothing while it is released.
     */
    public static RegistrationScheduler reregisterScheduler;
    /**
     * Read and written only through the synchronized accessors, which use the class lock. It
     * decides whether connectivity changes reconnect, whether registerIfPossible acts, and whether
     * message 7 starts the sync services.
     */
    public static boolean appRunning = false;
    /**
     * Set once a push token request sent for the settings screen has succeeded.
     */
    public static boolean pushRegistered = false;

    /**
     * One shared listener object, so the addListener in openSipManager and the removeListener in
     * closeSipManager and onTerminate refer to the same instance.
     */
    public static final SipListener sipListener = new SipListener();

    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that first initializes this class.
     */
    public static ForegroundHandler foregroundHandler = new ForegroundHandler();

    /**
     * Non-null only while registered; register and unregister both hold the class lock so they
     * can't interleave.
     */
    public static ConnectionReceiver connectionReceiver;

    /**
     * Counts consecutive registration results other than 0 and 200 while retrying is on; a 200
     * resets it.
     */
    public static int invalidRegAttempts = 0;

    /**
     * The logger is installed at construction so that AppLog.Logger already works when onCreate
     * and the other callbacks log through it.
     */
    public VippieApplication() {
        AppLog.Logger = new Logger();
        instance = this;
        VippieApplication.assets = assets;
    }


    /**
     * Initialize Crashlytics
     */
    public void initCrashReporting() {
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // The display name and username label crash reports; only an exact "" is swapped for a
        // placeholder, so a null name passes through unchanged. For example, username "" becomes
        // "startingUsername".
        final AppSettings store = (AppSettings) getSettingsStore();
        String displayName = store.getDisplayName();
        String userName = store.getUsername();
        //Prevent from getting empty string.
        String displayNameKey = "".equals(displayName) ? "startingDisplayname" : displayName;
        String userNameKey = "".equals(userName) ? "startingUsername" : userName;

        Crashlytics.setUserIdentifier(displayNameKey);
        Crashlytics.setUserName(userNameKey);
    }


    /**
     * Creates the attachments directory, sizes the in-memory cache from the heap class, and starts
     * the loader with that configuration only if it isn't running yet. Later calls still build a
     * configuration but leave the running loader unchanged.
     */
    public static void initImageCache(Context context) {
        String path;

        path = StorageUtils.getPath("attachments/");

        File destinationDir = new File(path);
        if (!destinationDir.exists()) {
            // mkdir creates only the last path element, so the parent directory returned by
            // StorageUtils.getPath must already exist.
            destinationDir.mkdir();
        }

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();

        AppLog.Logger.debug("VippieApplication memoryClass: " + Integer.toString(memoryClass));
        // Cache size in MB is (memoryClass - 25) / 2 with integer division: a 64 MB heap gives 19
        // MB and a 256 MB heap gives 115 MB.
        memoryClass -= 25;
        memoryClass /= 2;
        // Heaps of 25 MB or less would give no cache at all (LruMemoryCache refuses a size of 0 or
        // less); they get 2 MB.
        memoryClass = Math.max(memoryClass, 2);
        AppLog.Logger.debug("VippieApplication memoryClass using custom heap size: " + Integer.toString(memoryClass));

        // Only one decoded size per image URI is kept in memory, and the disk cache in the
        // attachments directory has no size limit.
        configBuilder
                .memoryCache(new LruMemoryCache(memoryClass * 1024 * 1024))
                .defaultDisplayImageOptions(AppImageLoader.listContactOptions)
                .imageDownloader(new AppImageDownloader(context))
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(destinationDir));

        ImageLoaderConfiguration configuration = configBuilder.build();

        if (!AppImageLoader.getInstance().isInited()) {
            AppImageLoader.getInstance().startContactObserver(configuration, context);
        }
    }

    /**
     * Hands the application to AppInfo.init; onCreate calls this right after the native libraries
     * are loaded.
     */
    public final void bindApplication(VippieApplication instance) {
        AppInfo.init(instance);
    }

    /**
     * Throws NullPointerException rather than returning null, so callers must run after
     * initAnalytics in onCreate.
     */
    public static Tracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            throw new NullPointerException("Analytics tracker is null, analytics seems not enabled here");
        }
        return analyticsTracker;
    }

    public static SipHandler getSipHandler() {
        return sipHandler;
    }

    /**
     * The server base URL is read from the "web_server_url" setting only when the builder is first
     * created; later changes to that setting don't reach the cached builder.
     */
    public static ServerUrlBuilder getDataManager() {
        if (dataManager == null) {
            dataManager = new ServerUrlBuilder();
            dataManager.serverBase = AppSettings.getInstance().settingsStore.settings.get("web_server_url").value;
        }
        return dataManager;
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // assets are taken from the base context here, before onCreate runs.
        VippieApplication.assets = context.getAssets();
        // MultiDex.install must run in attachBaseContext, before any class from a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.Logger.verbose("VippieApplication.onCreate()");

        // Native libraries are loaded first, before crash reporting and every other setup step in
        // onCreate.
        NativeLibrariesLoader.loadLibraries(instance);
        bindApplication(this);
        initCrashReporting();
        Context context = getApplicationContext();

        synchronized (VippieApplication.class) {
            if (!initialized) {
                initialized = true;
                // The scheduler exists before the SIP listener and the connection receiver can ask
                // it for retries.
                initReregisterScheduler();

                initDataStore();
                initPowerMode();
                initImageCache(context);
            }
        }

        StorageUtils.init(this);
        // Turns on automatic retries after failed registrations; SipListener checks this flag on
        // each failure.
        setAutoReregister(true);
        initAnalytics();


        AppDatabaseHolder.init(this);
        // The handler's looper thread is not started here; SipHandler creates it on the first
        // request.
        sipHandler = new SipHandler();
        initAccounts(getApplicationContext());
        // Firebase (push) starts from the manifest's FirebaseInitProvider; where providers aren't run, from here
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        //Check Google Token
        SharedPreferences preference = instance.getSharedPreferences("UploadTokenPreference", Context.MODE_PRIVATE);
        boolean isUploaded = preference.getBoolean("IsUploaded", true);
        if (!isUploaded) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        FirebaseInstanceId.getInstance().getInstanceId();
                    } catch (IOException e) {
                        Log.e("VippieApplication", "", e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.Logger.warn("VippieApplication.onLowMemory()");
        // Only the in-memory bitmaps are dropped; the disk cache stays. Skipped when the loader
        // was never started.
        if (AppImageLoader.getInstance().isInited()) {
            AppImageLoader.getInstance().clearMemoryCache();
        }
    }

    @Override
    public void onTerminate() {
        // Teardown order: mark the app not running, stop the connectivity receiver, deinit the SIP
        // manager and detach its listener, close both databases, stop the executor, and finally
        // quit the SIP looper thread.
        super.onTerminate();
        AppLog.Logger.verbose("VippieApplication.onTerminate()");
        setAppRunning(false);
        unregisterConnectionReceiver();
        SipManager sipManager = (SipManager) getSipManager();
        sipManager.deinit();
        sipManager.removeListener(sipListener);
        AppDatabaseHolder.shutdown();
        ((AppComponent) getComponentHolder()).getDatabase().close();
        try {
            // shutdownNow interrupts the running task and discards queued ones, so pending work is
            // lost, not finished.
            executor.shutdownNow();
        } catch (Exception e) {
        }
        SipHandler handler = sipHandler;
        if (handler != null) {
            // quitLooper goes through getOrCreateHandler, so if no looper thread exists yet it
            // creates one and then quits it.
            handler.quitLooper();
        }
    }

    /**
     * Installs the ContextHolder and the ContactRepository in StringUtils only where none is set,
     * so repeated calls keep the existing objects.
     */
    public static void initAccounts(Context context) {
        if (StringUtils.getContextHolder() == null) {
            StringUtils.setContextHolder(new ContextHolder(context.getApplicationContext()));
        }
        if (StringUtils.getContactRepository() == null) {
            StringUtils.setContactRepository(new ContactRepository(context));
        }
    }

    public final void initAnalytics() {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        // Analytics hits are batched and dispatched every 1800 seconds, that is every 30 minutes.
        ga.setLocalDispatchPeriod(1800);
        analyticsTracker = ga.newTracker(getString(R.string.ga_trackingId));
        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    /**
     * Rebuilds SIP-related state from scratch: clear comes before applyDefaults so no stale keys
     * survive, and load comes after it so saved preferences override the defaults. Profiles, the
     * database holder and data initialization are then reset, the server list is cleared and the
     * sign-up handler is reset.
     */
    public static void initSipServices(Context context) {
        AppSettings settings = ((AppSettings) getSettingsStore());
        SettingsStore setup = settings.getStore();
        setup.clear();
        setup.applyDefaults();
        setup.load(PreferenceManager.getDefaultSharedPreferences(context));

        ProfileRepository.clearAll();
        AppDatabaseHolder.reset();
        DataInitializer.init(context);
        releaseSipStack();
        initPresence(context);
    }

    public static void initPresence(Context context) {
        // Creates a fresh sign-up handler, then runs init with "-1", reset and clearPrefs on it in
        // that order.
        SignUpByNumberHandler handler = new SignUpByNumberHandler(context);
        handler.init("-1");
        handler.reset();
        handler.clearPrefs();
    }

    public static void releaseSipStack() {
        // Releases the stack only by emptying the server list; the SIP manager itself is left
        // open.
        ServerListManager.getInstance().clearServers();
    }

    public static synchronized void unregisterConnectionReceiver() {
        try {
            if (connectionReceiver != null) {
                instance.unregisterReceiver(connectionReceiver);
                AppLog.Logger.debug("VippieApplication connection receiver unregistered");
            }
        } catch (Exception e) {
            AppLog.Logger.warn("VippieApplication error unregistering connection receiver: " + e);
        }
        // The reference is cleared even if unregisterReceiver threw, so the next
        // registerConnectionReceiver always builds a new receiver.
        connectionReceiver = null;
    }

    /**
     * Keeps the previous active network and local IPv4 address so that each connectivity broadcast
     * can be compared with the state before it.
     */
    public static class ConnectionReceiver extends BroadcastReceiver {

        public NetworkInfo lastNetworkInfo;
        public String lastLocalAddress;

        public ConnectionReceiver(Context context) {
            super();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Taking the snapshot at construction means the broadcast delivered right after
            // registration finds no change, unless the network or address really differs, and so
            // only schedules a register.
            lastNetworkInfo = cm.getActiveNetworkInfo();
            lastLocalAddress = getLocalIpAddress();
        }

        public static String getLocalIpAddress() {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String result = inetAddress.getHostAddress();
                            // first non-loopback IPv4 address
                            if (result.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b")) {
                                return result;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.Logger.error(e.toString());
            }
            return null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnectionEstablished;
            // The intent extras are read only for logging; the decision below uses the active
            // network queried from ConnectivityManager.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
            NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            String currentLocalAddress = getLocalIpAddress();

            AppLog.Logger.info("ConnectionReceiver: noConnectivity=" + noConnectivity);
            AppLog.Logger.info("ConnectionReceiver: currentNetworkInfo=" + reason);
            AppLog.Logger.info("ConnectionReceiver: isFailover=" + isFailover);
            AppLog.Logger.info("ConnectionReceiver: currentNetworkInfo=" + currentNetworkInfo);
            AppLog.Logger.info("ConnectionReceiver: currentNetworkInfo=" + currentLocalAddress);

            AppLog.Logger.info("ConnectionReceiver: previousNetworkInfo=" + lastNetworkInfo);
            AppLog.Logger.info("ConnectionReceiver: previousNetworkInfo=" + lastLocalAddress);
            AppLog.Logger.info("ConnectionReceiver: otherNetworkInfo=" + otherNetworkInfo);

            // With no active network, or one that isn't CONNECTED, the result is an unregister. A
            // CONNECTED network with the app not running does nothing.
            try {
                if (currentNetworkInfo != null) {
                    if (currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {

                        // Holds whether the app is running, not the network state; a connected
                        // network alone triggers nothing.
                        isConnectionEstablished = isAppRunning();
                        AppLog.Logger.debug("Connection established appRunning: " + isConnectionEstablished);
                        if (isConnectionEstablished) {
                            boolean hasNetworkChanged;
                            // HAS CHANGED WIFI<->MOBILE
                            // OR
                            // HAS A NETWORK CHANGE OCCURED ?
                            hasNetworkChanged = lastNetworkInfo == null
                                    || lastNetworkInfo.getType() != currentNetworkInfo.getType()
                                    || (lastNetworkInfo.getType() == currentNetworkInfo.getType() && !TextUtils.equals(currentLocalAddress, lastLocalAddress));
                            AppLog.Logger.info("ConnectionReceiver: hasNetworkChanged=" + hasNetworkChanged);

                            if (hasNetworkChanged) {
                                // The unregister is queued ahead of the delayed register below, so
                                // the looper runs it first and registers again 6 seconds later.
                                sipHandler.requestUnregister();
                            }
                            // scheduleRegister drops any pending register, so a burst of
                            // broadcasts ends in a single register 6 seconds after the last one.
                            sipHandler.scheduleRegister();
                        }
                    } else {
                        sipHandler.requestUnregister();
                    }
                } else {
                    sipHandler.requestUnregister();
                }

            } catch (Exception e) {
                AppLog.Logger.warn("Error while handling connectivity state change: " + e);
            }

            // The snapshot moves forward after the try block, so it advances even when handling
            // threw.
            lastNetworkInfo = currentNetworkInfo;
            lastLocalAddress = currentLocalAddress;
        }
    }

    public static synchronized void registerConnectionReceiver() {
        try {
            // Only one receiver is kept; a call while one is registered does nothing.
            if (connectionReceiver == null) {
                AppLog.Logger.debug("VippieApplication connection receiver registering");
                connectionReceiver = new ConnectionReceiver(instance);
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                instance.registerReceiver(connectionReceiver, intentFilter);
                AppLog.Logger.debug("VippieApplication connection receiver registered");
            }
        } catch (Exception e) {
            // On failure the field is reset to null so that a later call can try again.
            connectionReceiver = null;
            AppLog.Logger.warn("VippieApplication error registering connection receiver: " + e);
        }
    }

    public static boolean isEmpty(String str) {
        // Returns true only for null or ""; a string of spaces counts as non-empty.
        return str == null || (str.equals("") ? true : false);
    }

    /**
     * Priority is: the contact's display name when it is non-blank and the contact id is not
     * negative, then the alternative (even if empty), then the user of the contact's SIP uri, and
     * finally "".
     */
    public static String getDisplayName(Contact contact, String alternative) {
        if (contact != null && contact.id >= 0
                && contact.displayName != null && !contact.displayName.trim().equals("")) {
            return contact.displayName;
        }
        if (alternative != null) {
            return alternative;
        }
        // Reached only when alternative is null; with a null contact or a contact without a SIP
        // uri the result is "".
        SipUri uri = contact != null ? contact.getSipUri() : null;
        return uri == null ? "" : uri.getUser();
    }

    public static String getContactName(String extension) {
        // The extension doubles as the alternative name, so an extension with no named contact,
        // such as "1234", comes back as "1234". A null or empty extension gives the default
        // contact name string.
        if (!isEmpty(extension)) {
            ContactRepository db = StringUtils.getContactRepository();
            Contact contactInfo = db.findContact(extension, false);
            return getDisplayName(contactInfo, extension);
        } else {
            return instance.getString(R.string.contact_name_default);
        }
    }

    /**
     * Does nothing while the scheduler is released.
     */
    public static void scheduleReregister(long nextAttemptDelay, boolean aggressive) {
        if (reregisterScheduler != null) {
            reregisterScheduler.scheduleRegistration(nextAttemptDelay, aggressive);
        }
    }

    public static void openSipManager(boolean open) {
        // Runs on the SIP looper thread for MSG_OPEN and MSG_CLOSE. The class lock keeps it from
        // overlapping registerSip; the server list is initialized before the listener is attached
        // and the manager is opened.
        synchronized (VippieApplication.class) {
            AppLog.Logger.debug("Handling sipManager open...");

            SipManager2 sipManager;
            try {
                AbstractSipManager asm;
                sipManager = VippieApplication.getSipManager();
                ServerListManager.getInstance().init2(open);
                asm = ((AbstractSipManager) sipManager);
                asm.addListener(sipListener);
                ((SipManager) asm).open(open);
            } catch (SipManager2.TransportException ex) {
                AppLog.Logger.warn("Opening sip manager error: " + ex);
            }
        }
    }

    public static void unregisterScreenReceiver() {
        try {
            // Android's unregisterReceiver throws IllegalArgumentException for a receiver that
            // isn't registered; that case is caught and only logged.
            instance.unregisterReceiver(screenStateReceiver);
        } catch (Exception ex) {
            AppLog.Logger.warn("VippieApplication error unregistering screen state receiver: " + ex);
        }
    }

    /**
     * Makes sure connectivity is watched, cancels any pending retry timer and queues MSG_CLOSE,
     * which runs openSipManager(false) on the SIP thread. It returns true in every case.
     */
    public static boolean triggerRegister() {
        AppLog.Logger.info("Sip trigering register");
        registerConnectionReceiver();
        cancelReregister();
        sipHandler.requestOpen(false);
        return true;
    }

    /**
     * Screen events are posted to foregroundHandler, so they are applied one at a time in arrival
     * order on the same thread as foreground changes. screenOn becomes true only on ACTION_USER_PRESENT,
     * not on screen on, so a lit but locked screen still counts as off.
     */
    public static BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                foregroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String action = intent.getAction();
                        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            screenOn = false;
                            checkForeground();
                        }
                        if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            screenOn = true;
                            checkForeground();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    public static void checkForeground() {
        // The result is true only when both flags are true, so it can differ from foreground only
        // by being false. In practice a screen-off event clears foreground, and this method never
        // sets it back to true.
        boolean currentForeground = foreground && screenOn;
        AppLog.Logger.verbose(String.format("VippieApplication check foreground:%b (baseForegroundState:%b screenOn:%b)", currentForeground, foreground, screenOn));
        AppLog.Logger.verbose(String.format("VippieApplication update foreground:%b prevForeground:%b", currentForeground, foreground));

        if (foreground != currentForeground) {
            foreground = currentForeground;
            AppLog.Logger.info("Sip trigering register notifyApplicationForeground");
            if (foreground) {
                triggerRegister();
            }
        }
    }

    /**
     * Message 5 shows a string toast, message 6 a toast from the string resource in arg1 with
     * optional format arguments in obj, and message 7 applies a foreground change carried as a
     * Pair of flag and class name.
     */
    public static class ForegroundHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    String message = (String) msg.obj;
                    Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    int resId = msg.arg1;
                    String toastMessage;
                    Object[] params = (Object[]) msg.obj;
                    if (params != null) {
                        toastMessage = instance.getString(resId, params);
                    } else {
                        toastMessage = instance.getString(resId);
                    }
                    Toast.makeText(instance, toastMessage, Toast.LENGTH_LONG).show();
                    break;
                case 7:
                    Pair<Boolean, String> events = (Pair<Boolean, String>) msg.obj;
                    // Only a real change is applied; a message with the state already in effect is
                    // only logged.
                    if (foreground != events.first.booleanValue()) {
                        foreground = events.first;
                        boolean isForeground = events.first;
                        AppLog.Logger.info("Sip trigering register notifyApplicationForeground");
                        if (isForeground) {
                            triggerRegister();
                        }
                        // While the app is not marked running, every real change in either
                        // direction starts both sync services and runs event cleanup.
                        if (!isAppRunning()) {
                            EventsSyncService.start(instance);
                            ConnectivitySyncService.start(instance);
                            EventCleanupHelper.cleanup(instance);
                        }

                        AppLog.Logger.verbose(String.format("Application set foreground: %b from class: %s", events.first, events.second));
                        // Going to background unregisters the screen receiver, releases the retry
                        // scheduler, shuts down the SIP manager, stops SipService and starts
                        // ContactWatchService. After this, scheduleReregister does nothing until
                        // initReregisterScheduler runs again.
                        if (!events.first) {
                            try {
                                unregisterScreenReceiver();
                                releaseReregisterScheduler();
                                SipManager2 sipManager = getSipManager();
                                ((SipManager) sipManager).shutdown();
                                SipService.stop();
                                Intent intent = new Intent(instance, ContactWatchService.class);
                                instance.startService(intent);

                            } catch (SipManager2.TransportException ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            // Coming to the foreground only stops ContactWatchService;
                            // registration was already triggered above.
                            instance.stopService(new Intent(instance, ContactWatchService.class));
                        }
                    } else {
                        AppLog.Logger.verbose(String.format("Application set foreground skipped, app is in foreground: %b from class: %s", events.first, events.second));
                    }
                    break;
            }
        }
    }

    public static void setForceBackground(boolean forceBackground) {
        if (forceBackground) {
            VippieApplication.forceBackground = true;
        } else {
            VippieApplication.forceBackground = false;
        }
    }

    public static void setForeground(boolean foreground, String className) {
        // screenOn is set before the ignore check, so it becomes true even for a call that is then
        // dropped.
        screenOn = true;

        Message msg;
        msg = foregroundHandler.obtainMessage(7);

        // A dropped call keeps the pending message and leaves foregroundClassName unchanged; every
        // other call replaces the pending change.
        if (!TextUtils.isEmpty(foregroundClassName)
                && !foregroundClassName.equals("CallActivity")
                && !foreground && className.equals("CallActivity")) {
            /* Ignore going to background from CallActivity when another activity already took over */
            return;
        } else {
            /* Reset any pending foreground state change from last activity */
            foregroundHandler.removeMessages(7);
        }

        msg.obj = new Pair<Boolean, String>(foreground, className);
        // Each accepted call cancels the previous pending change and posts its own 3 seconds
        // later, so fast switches collapse. For example, A reports false at 0 s and B reports true
        // at 0.2 s: only B's true arrives, at 3.2 s.
        foregroundHandler.sendMessageDelayed(msg, 3000);
        foregroundClassName = className;
        AppLog.Logger.verbose(String.format("Application set foreground scheduled: %b from classname: %s", foreground, className));
    }

    public static RegistrationScheduler getReregisterScheduler() {
        return reregisterScheduler;
    }

    public static boolean isInternetAvailable() {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // Returns true only when the active network is CONNECTED, connected and available; no
            // active network or an exception gives false.
            if (netInfo != null) {
                NetworkInfo.State connectionState = netInfo.getState();
                boolean isConnected = netInfo.isConnected();
                boolean isAvailable = netInfo.isAvailable();

                String message = String.format("Internet connection state: %s connected: %b available: %b", connectionState, isConnected, isAvailable);
                AppLog.Logger.debug(message);

                if (connectionState == NetworkInfo.State.CONNECTED && isConnected && isAvailable) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            AppLog.Logger.warn("Error while checking internet connection availability: " + e);
        }

        return false;
    }

    public static synchronized boolean isAppRunning() {
        return appRunning;
    }

    public static void registerIfPossible(boolean doForceUnregister) {
        boolean isAppRunning = VippieApplication.isAppRunning();
        boolean isInternetConnectionAvailable = VippieApplication.isInternetAvailable();
        String message = String.format("Register if possible appRunning:%b internetConnectionAvailable:%b",
                isAppRunning, isInternetConnectionAvailable);
        AppLog.Logger.debug(message);

        // Nothing happens unless the app is running. The log shows the first connectivity check,
        // but the branch below uses a second, fresh check.
        if (isAppRunning) {
            if (VippieApplication.isInternetAvailable()) {
                if (doForceUnregister) {
                    AppLog.Logger.debug("Forced unregister before registering");
                    // The unregister is queued on the SIP thread before the MSG_CLOSE from
                    // triggerRegister, so it runs first.
                    VippieApplication.unregisterSip();
                }
                VippieApplication.triggerRegister();
            } else {
                // Without internet, a non-aggressive retry is scheduled in 30 seconds; it does
                // nothing if the scheduler was released.
                VippieApplication.scheduleReregister(30000, false);
            }
        }
    }

    public static synchronized void restartMain() {
        // The screen receiver and the scheduler are released on every call, whether or not Main is
        // relaunched.
        unregisterScreenReceiver();
        releaseReregisterScheduler();
        if (pendingLaunch) {
            pendingLaunch = false;
            Intent restartIntent = new Intent(instance, Main.class);
            // The flags start Main in a new task and clear the old task, so Main becomes the only
            // activity.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            instance.startActivity(restartIntent);
        }
    }

    public static synchronized void setAppRunning(boolean appRunning) {
        VippieApplication.appRunning = appRunning;
    }

    public static void setAutoReregister(boolean autoReregister) {
        AppLog.Logger.verbose("Auto reregister set to : " + autoReregister);
        VippieApplication.autoReregister = autoReregister;
        // Disabling cancels any pending retry; enabling schedules nothing by itself.
        if (!autoReregister && reregisterScheduler != null) {
            cancelReregister();
        }
    }

    public static void cancelReregister() {
        if (reregisterScheduler != null) {
            reregisterScheduler.cancelRegistrationTimer();
        }
    }

    public static void initReregisterScheduler() {
        if (reregisterScheduler == null) {
            // Created once, with a new ServiceCallback as its listener; later calls keep the
            // existing scheduler.
            reregisterScheduler = new RegistrationScheduler(instance);
            reregisterScheduler.setListener(new ServiceCallback());
        }
    }

    public static void releaseReregisterScheduler() {
        if (reregisterScheduler != null) {
            // The timer is cancelled before the reference is dropped, so a released scheduler
            // can't fire afterwards.
            cancelReregister();
            reregisterScheduler = null;
        }
    }

    /**
     * Sends SIP commands to one background looper thread, so open, close, register and unregister
     * run one after another in posting order.
     */
    public static class SipHandler {
        public Handler handler;

        /**
         * synchronized so that concurrent first callers create only one looper thread.
         */
        public final synchronized Handler getOrCreateHandler() {
            if (handler == null) {
                Looper looper;
                LooperThread thread = new LooperThread(null);
                thread.start();
                // wait until the thread has prepared its looper
                synchronized (thread) {
                    // Blocks until another thread sets thread.looper; each wake-up re-checks the
                    // field, and an interrupt just leads to another wait.
                    while (thread.looper == null) {
                        try {
                            thread.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    looper = thread.looper;
                }
                handler = new SipMessageHandler(looper);
            }
            return handler;
        }

        public void quitLooper() {
            getOrCreateHandler().getLooper().quit();
        }

        public void requestRegister() {
            // Removing first keeps at most one register queued, and it also cancels a delayed
            // register from scheduleRegister.
            getOrCreateHandler().removeMessages(MSG_REGISTER);
            getOrCreateHandler().sendEmptyMessage(MSG_REGISTER);
        }

        public void requestOpen(boolean open) {
            // Both paths end in openSipManager on the SIP thread, with true for MSG_OPEN and false
            // for MSG_CLOSE.
            if (open) {
                getOrCreateHandler().sendEmptyMessage(MSG_OPEN);
            } else {
                getOrCreateHandler().sendEmptyMessage(MSG_CLOSE);
            }
        }

        public void requestUnregister() {
            // Pending registers are cancelled so that none runs right after this unregister.
            getOrCreateHandler().removeMessages(MSG_REGISTER);
            getOrCreateHandler().sendEmptyMessage(MSG_UNREGISTER);
        }

        public void scheduleRegister() {
            getOrCreateHandler().removeMessages(MSG_REGISTER);
            // Posting restarts the 6000 ms delay each time, so the register runs 6 seconds after
            // the last call.
            getOrCreateHandler().sendEmptyMessageDelayed(MSG_REGISTER, 6000);
        }

        public static final int MSG_CLOSE = 0;
        public static final int MSG_OPEN = 1;
        public static final int MSG_REGISTER = 2;
        public static final int MSG_SHUTDOWN = 3;
        public static final int MSG_RELEASE = 4;
        public static final int MSG_UNREGISTER = 5;

        public static class SipMessageHandler extends Handler {

            public SipMessageHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_OPEN:
                        openSipManager(true);
                        break;
                    case MSG_CLOSE:
                        openSipManager(false);
                        break;
                    case MSG_RELEASE:
                        closeSipManager();
                        break;
                    case MSG_REGISTER:
                        registerSip();
                        break;
                    // TransportException from shutdown and unregister is logged and not passed on,
                    // so the looper thread keeps running.
                    case MSG_SHUTDOWN:
                        try {
                            ((SipManager) getSipManager()).shutdown();
                        } catch (SipManager2.TransportException ex) {
                            AppLog.Logger.logError("Error while unregistering", ex);
                        }
                        break;
                    case MSG_UNREGISTER:
                        try {
                            ((SipManager) getSipManager()).unregister();
                        } catch (SipManager2.TransportException ex) {
                            AppLog.Logger.logError("Error while unregistering", ex);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs on the caller's thread without the class lock; the listener is removed after deinit.
     */
    public static void closeSipManager() {
        AppLog.Logger.verbose("Handling sipManger close...");
        final SipManager sipManager = ((SipManager) getSipManager());
        sipManager.deinit();
        sipManager.removeListener(sipListener);
    }

    public static SipManager2 getSipManager() {
        // Callers here cast the result to SipManager, so they depend on getInstance returning that
        // type.
        return SipManager.getInstance();
    }

    public static void unregisterSip() {
        // Asynchronous: it only queues MSG_UNREGISTER on the SIP thread.
        sipHandler.requestUnregister();
    }

    public static void registerSip() {
        // Holds the class lock so it can't overlap openSipManager.
        synchronized (VippieApplication.class) {
            AppLog.Logger.debug("Handling sipManager registration...");

            SettingsMarker store = getSettingsStore();
            final AppSettings appSettings = (AppSettings) store;
            String username = appSettings.getUsername();
            String password = appSettings.getPassword();
            String proxy = appSettings.getProxy();
            int port = appSettings.getPort();

            boolean userProvided = !isEmpty(username);
            boolean passwordProvided = !isEmpty(password);
            boolean proxyProvided = !isEmpty(proxy);
            boolean portProvided = port > 0;

            // Registration needs a non-empty username, password and proxy and a port above 0; a
            // port of 0 or an empty password aborts it with only a log line.
            if (userProvided && passwordProvided && proxyProvided && portProvided) {
                String message = String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration proceed",
                        userProvided, passwordProvided, proxyProvided, portProvided);
                AppLog.Logger.verbose(message);

                try {
                    if (getSipManager() != null) {
                        ((SipManager) getSipManager()).register();
                    }
                } catch (SipManager2.TransportException ex) {
                    AppLog.Logger.logError("Error while registering", ex);
                }
            } else {
                String message = String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration aborted",
                        userProvided, passwordProvided, proxyProvided, portProvided);
                AppLog.Logger.verbose(message);

            }

        }
    }

    /**
     * Registration results drive retries: 200 clears the failure count and the timer, 0 is
     * ignored, and any other code either schedules a retry or cancels the timer.
     */
    public static class SipListener implements SipManager2.SipListener {
        @Override
        public void onRegistrationResult(SipManager2 sipManager, int statusCode, int transportId, String statusText) {
            if (statusCode == 200) {
                invalidRegAttempts = 0;
                VippieApplication.cancelReregister();
                return;
            }
            if (statusCode != 0) {
                boolean isInternetConnectionAvailable = VippieApplication.isInternetAvailable();
                String message = String.format("AutoReregister enabled: %b internet: %b invalidRegAttempts: %d", autoReregister, isInternetConnectionAvailable, invalidRegAttempts);
                AppLog.Logger.debug(message);

                if (autoReregister && isInternetConnectionAvailable) {
                    // The counter increases before the comparison: failures 1 to 5 wait 5000 ms,
                    // and from the 6th on (counter 6 > 5) they wait 30000 ms.
                    int nextAttemptDelay = ++invalidRegAttempts > 5 ? 30000 : 5000;

                    String messageDelay = "Next registration attempt after: " + nextAttemptDelay;
                    AppLog.Logger.debug(messageDelay);

                    // Cancelling first leaves only one retry timer pending.
                    VippieApplication.cancelReregister();
                    VippieApplication.scheduleReregister(nextAttemptDelay, false);
                } else {
                    if (VippieApplication.getReregisterScheduler() != null) {
                        VippieApplication.getReregisterScheduler().cancelRegistrationTimer();
                    }
                }
            }
        }

        @Override
        public void onDetached(SipManager2 sipManager) {
            AppLog.Logger.warn("SipManager.onClose");
        }

        @Override
        public void onSipStarted(SipManager2 sipManager) {
            AppLog.Logger.debug("VippieApplication sipManager ready");
            // Only username and password are checked here; registerSip checks proxy and port as
            // well once the request reaches the SIP thread.
            if (VippieApplication.isRegisterPossible()) {
                AppLog.Logger.debug("VippieApplication handleSipManagerRegister");
                VippieApplication.getSipHandler().requestRegister();
            }
        }

        @Override
        public void onSipStopped(SipManager2 sipManager) {

        }

        @Override
        public void onAttached(SipManager2 sipManager) {
            AppLog.Logger.info("SipManager.onOpen");
        }

        @Override
        public void onSipReset(SipManager2 sipManager) {
            AppLog.Logger.verbose("SipManager.onRegistrationStarted()");
        }

    }

    public static boolean isRegisterPossible() {
        AppSettings store = (AppSettings) getSettingsStore();
        String username = store.getUsername();
        String password = store.getPassword();
        // Uses StringUtils.isEmpty, not the isEmpty of this class.
        boolean userProvided = !StringUtils.isEmpty(username);
        boolean passwordProvided = !StringUtils.isEmpty(password);
        boolean registerPossible = (userProvided && passwordProvided);

        String message = String.format("registerPossible: %b userValid: %b passwordValid: %b", registerPossible, userProvided, passwordProvided);
        AppLog.Logger.debug(message);

        return registerPossible;
    }

    public static void nativeCall(Activity activity, String number) {
        AppLog.Logger.debug("VippieApplication nativeCall: " + number);
        // The direct call intent is prepared, but the dialer screen is what gets started
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number), null));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package is chosen by API level: above 19 it targets the telecom server package,
        // otherwise the phone package.
        if (19 < Build.VERSION.SDK_INT) {
            callIntent.setPackage("com.android.server.telecom");
        } else {
            callIntent.setPackage("com.android.phone");
        }
        AppLog.Logger.debug("VippieApplication nativeCallchooseDialog: " + number);
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", Uri.decode(number), null));
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(dialIntent);
    }

    public static boolean isMobileConnected() {
        boolean val = false;
        ConnectivityManager myConnMgr;
        NetworkInfo netInfo;

        myConnMgr = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        netInfo = myConnMgr.getActiveNetworkInfo();

        // True only for an active, connected network of type TYPE_MOBILE; no active network gives
        // false.
        if (netInfo != null && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            val = true;
        }
        return val;
    }

    public static boolean isWifiConnected() {
        boolean val = false;
        ConnectivityManager myConnMgr;
        NetworkInfo netInfo;
        try {
            myConnMgr = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = myConnMgr.getActiveNetworkInfo();

            // Only the network type is checked, not whether it is connected. With no active
            // network, getType on null throws and the catch returns false.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                val = true;
            }
        } catch (Exception e) {
            AppLog.Logger.warn("Error while checking internet connection availability: " + e);
        }
        return val;
    }

    /**
     * Shutdown order: stop watching connectivity, clear the background and running flags,
     * disconnect the service executor, close the SIP manager, broadcast the finish action, then
     * restartMain, which relaunches Main only if pendingLaunch is set.
     */
    public static void exitApplication() {
        AppLog.Logger.debug("VippieApplication.Application exit");
        unregisterConnectionReceiver();
        setForceBackground(false);
        setAppRunning(false);
        StringUtils.getServiceExecutor().disconnect();
        closeSipManager();

        AppLog.Logger.debug("Closing all activities");
        Intent myIntent = new Intent("unique.packagename.FINISH");
        instance.sendBroadcast(myIntent);

        restartMain();
    }

    /**
     * Returns "" when the package info lookup fails.
     */
    public static String getVersionName() {
        String versionName = "";
        try {
            Context instance = VippieApplication.instance;
            versionName = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppLog.Logger.logException(e);
        }
        return versionName;
    }

    @Deprecated
    public static ContactAvatarProvider getLegacyConfig() {
        // Returns the ContactInfoHolder singleton typed as a ContactAvatarProvider.
        return ContactInfoHolder.getInstance();
    }

    public static ContentResolver getAppContentResolver() {
        return instance.getContentResolver();
    }

    public static ComponentHolder getComponentHolder() {
        return AppComponent.getInstance();
    }

    public static SettingsMarker getSettingsStore() {
        return AppSettings.getInstance();
    }

    public static SettingsMarker getAccount() {
        // Another name for getSettingsStore; both return the AppSettings singleton.
        return getSettingsStore();
    }

    public static void initDataStore() {
        // Creates the WakeLockHelper at most once; later calls keep it.
        if (dataStore == null) {
            dataStore = new WakeLockHelper(instance);
        }
    }

    public static void initPowerMode() {
        EventBusBuilder builder = EventBus.builder();
        builder.logNoSubscriberMessages(false);
        // installDefaultEventBus throws if a default bus already exists, and this runs inside the
        // once-only block of onCreate.
        builder.installDefaultEventBus();
    }


    /**
     * show choice dialog
     *
     * @param context         context the dialog is shown in
     * @param title           is shown
     * @param message         items shown in list
     * @param onClickListener called when an item is chosen
     */
    public static void showChoiceDialog(Context context,
                                        String title, String message[],
                                        DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The strings become the list items, not a message body; choosing an item closes the
        // dialog and passes the item index to the listener.
        builder.setItems(message, onClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Has no members of its own; a new instance is the listener of each RegistrationScheduler
     * created in initReregisterScheduler.
     */
    public static class ServiceCallback implements RegistrationScheduler.RegistrationListener {
    }

}

/*
 * Launch activity that decides where the user goes and then finishes. onCreate sets full-screen
 * flags, loads the layout and initializes app state. Without an account it posts deferredCheck to
 * the handler, and a first touch can run that check sooner. With an account it starts
 * AccountCheckThread. checkAccountAndRoute either starts the add-account flow, lets a deep link
 * take over, or calls launchTabs, which starts sync services, updates first-run data and opens
 * TabsFragmentActivity. The static helpers take the activity as a parameter and share its handler,
 * syncReceiver and loading views.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.core.AccountCheckThread;
import app.core.AccountRemovalCallback;
import app.core.ContactsSyncReceiver;
import app.core.ContactsSyncRunnable;
import app.account.AccountAuthenticator;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;
import app.core.startup.StartupInitializer;
import app.core.ui.layout.LayoutResolver;

import com.callmama.rcs.R;

import common.http.HttpRequestSender;

import lib.voip.log.AppLog;

import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;

public class Main extends Activity {
    
    /**
     * Created with the activity, so it posts to the thread that constructs it.
     */
    public Handler handler = new Handler();
    /**
     * The same instance must be posted and removed, because removeCallbacks matches the Runnable
     * object itself.
     */
    public Runnable deferredCheck = new DeferredCheckRunnable();
    /**
     * Non-null once contact sync has started. It blocks a second registration, makes onTouchEvent
     * skip routing, and tells onDestroy to unregister.
     */
    public BroadcastReceiver syncReceiver;

	public View loadingView;
	public View loadingTextView;
	
	/**
	 * True only when the stored credential is neither null nor empty.
	 */
	public static boolean hasStoredCredential(Main main) {
	    return !TextUtils.isEmpty(((AppSettings) VippieApplication.getAccount()).getStoredCredential());
    }
	
	public class DeferredCheckRunnable implements Runnable {
	    @Override
	    public void run() {
	        runRouteCheck(Main.this);
	    }
	}

	public static void runRouteCheck(Main main) {
	    main.checkAccountAndRoute();
    }

    /**
     * Cancels any pending contacts sync before removing the account. AccountRemovalCallback
     * receives the result, on the main thread because the handler is null.
     */
    public static void removeSyncAccount(Main main, Account account) {
        final AccountManager manager = AccountManager.get(main);
        ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
        manager.removeAccount(account, new AccountRemovalCallback(main), null);
    }

    /**
     * Synchronized, and guarded by isFinishing, so a deferred run and a touch cannot both route
     * after finish. With no account it opens the add-account UI for this app's account type and
     * closes. When handleDeepLink reports the intent handled, it closes without opening tabs.
     */
    public final synchronized void checkAccountAndRoute() {
	    if (isFinishing()) {
	        return;
	    }
		Account account = AccountAuthenticator.getAccount(this);
		if (account == null) {
		    String accountType = getText(R.string.account_type).toString();
		    AccountManager.get(this).addAccount(accountType, null, null, null,
	                    this, null, null);
		    finish();
		} else if(!MyFirebaseMessagingService.PushHelpers.handleDeepLink(this, getIntent())) {
		    launchTabs();
		} else {
		    finish();
		}
	}

	/**
	 * Returns true while the contacts-finished flag in the account's user data is empty. Each call
	 * refreshes the loading UI, but the receiver and sync thread start only once. Returns false
	 * when sync has already finished.
	 */
	public static boolean syncContactsIfNeeded(Main main) {
		Account account = AccountAuthenticator.getAccount(main);
		AccountManager accountManager = AccountManager.get(main);
		
		if (TextUtils.isEmpty(accountManager.getUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC"))) {
		    // show loading view
		    if (main.loadingTextView != null) {
    			if (main.loadingTextView.getVisibility() != View.VISIBLE) {
    				main.loadingTextView.setVisibility(View.VISIBLE);
    			}
    			((TextView) main.loadingTextView).setText(R.string.msg_loading_contact);
    		}
    		if (main.loadingView != null && main.loadingView.getVisibility() != View.VISIBLE) {
    			main.loadingView.setVisibility(View.VISIBLE);
    		}
    		
    		// This guard keeps repeat calls from registering a second receiver or starting another
    		// sync thread.
    		if (main.syncReceiver == null) {
                main.syncReceiver = new ContactsSyncReceiver(main);
                main.registerReceiver(main.syncReceiver, new IntentFilter("com.callmama.rcs.CONTACTS_SYNC"));

                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                
                Thread t = new Thread(new ContactsSyncRunnable(main));
                t.start();
                
    		}
    		return true;
		}
		return false;
	}
	
	/**
	 * Marks the custom events-sync flag, schedules the second events sync service and opens tabs.
	 * It always returns true.
	 */
	public static boolean finishEventsSync(final Main main) {

        final Account account = AccountAuthenticator.getAccount(main);
        final AccountManager accountManager = AccountManager.get(main);
        TextUtils.isEmpty(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED"));
        accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_CUSTOM", "true");
        events.sync2.EventsSyncService.scheduleSync(main);
        
        main.launchTabs();
        return true;
    }

	/**
	 * Background services and the startup initializer run before the tabs activity starts.
	 */
	public final void launchTabs() {

        EventsSyncService.start(this);
        ConnectivitySyncService.start(this);

	    StartupInitializer.initialize(this);
	    VippieApplication.setAppRunning(true);
        // check if the app has been launched before
        Account account = AccountAuthenticator.getAccount(this);
        AccountManager accountManager = AccountManager.get(this);
        String firstRun = accountManager.getUserData(account, "firstRun");
        // A missing or empty "firstRun" marks the first launch. It logs device identifiers,
        // prepares storage and stores "false", so later launches take the counter branch instead.
        if (TextUtils.isEmpty(firstRun)) {
            AppLog.logger.info("FirstRun initialize");

            String content = "New device Id sip instance like: " + HttpRequestSender.getSipInstanceId();
            AppLog.logger.info(content);
            content = "New device Id for reg: " + HttpRequestSender.getDeviceId(this);
            AppLog.logger.info(content);
            StorageUtils.prepare(this);
            accountManager.setUserData(account, "firstRun", "false");

            AppSettings.getInstance().settingsStore.settings.get("feedback_request_shown").getBoolean();
        } else {
            SettingsStore settings = AppSettings.getInstance().settingsStore;
            // Example: a stored count of 4 becomes 5 and is saved to the default preferences.
            int launchCounter = settings.settings.get("launch_counter").getInt() + 1;
            settings.settings.get("launch_counter").setInt(launchCounter);
            settings.saveToDefaultPrefs();
            AppLog.logger.info("App launch counter value: " + launchCounter);
        }
        TextUtils.isEmpty(firstRun);
        
        Intent tabsIntent = new Intent(Main.this, TabsFragmentActivity.class);

        // Share data moves to the tabs intent. A share intent also gets NEW_TASK, so the tabs
        // activity can start in its own task.
        MyFirebaseMessagingService.PushHelpers.copyShareIntent(getIntent(), tabsIntent);
        if (MyFirebaseMessagingService.PushHelpers.isShareIntent(getIntent())) {
            AppLog.logger.info("Received share action in Main Activity");
            tabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // CLEAR_TOP removes activities above an existing tabs instance instead of stacking a new
        // one on top.
        tabsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tabsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(tabsIntent);
        VippieApplication.foreground = true;
        
        // Finishing keeps this launcher out of the back stack.
        finish();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The immersive-sticky flag exists only from API level 19, so older devices keep the
		// default system UI.
		if (Build.VERSION.SDK_INT >= 19) {
		    getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
			    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		    );
		}
		setContentView(LayoutResolver.getMainLayout());
		
		// Either view may be null if the chosen layout lacks it, which is why syncContactsIfNeeded
		// checks both.
		loadingTextView = findViewById(R.id.text_loading);
		loadingView = findViewById(R.id.loading);
		Log.e("TESTY", "onCreate in main");

		// Looked up before initAccounts runs, so this value decides which of the two start paths
		// below is taken.
		Account acc = AccountAuthenticator.getAccount(this);
        
        VippieApplication.initImageCache(this);
        VippieApplication.initAccounts(this);
        
        if (acc == null) {
            // a touch before this runs cancels it and routes from onTouchEvent instead
            handler.post(deferredCheck);
        } else {
            // With an existing account, the check runs on AccountCheckThread's own thread, and no
            // deferred check is posted.
            new AccountCheckThread(this, acc).start();
        }
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this guard is needed.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a press starts early routing, and only while contact sync has not begun. Repeat
        // presses after finish stop at the isFinishing guard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(deferredCheck);
            if (this.syncReceiver == null)
                checkAccountAndRoute();
        }
        return super.onTouchEvent(ev);
    }

}

/*
 * Runs the app's main screen: a three-page ViewPager with a tab strip (contacts, messages, call
 * log) and a side drawer, plus the start-up work around it. onCreate enables past sync, then
 * either starts HelloResponseTask on its own thread or triggers SIP registration. It forwards call
 * and share intents, builds the pager and drawer, sends referral data while has_referred is false,
 * starts events and connectivity sync once a first events sync is recorded, and sends the push
 * token. The handler turns hello outcomes into update dialogs. TabsPagerAdapter builds the page
 * fragments and stores the contacts page in the activity's contactsFragment field, which the page
 * listener reads.
 */
package unique.packagename.tabs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import common.http.HttpRequestSender;

import com.astuetz.PagerSlidingTabStrip;
import com.callmama.rcs.R;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import lib.voip.log.AppLog;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import app.core.BaseActivity;
import app.core.GroupChatEventListener;
import app.ui.calllog.CallLogFragment;
import app.callutil.CallInterceptHelper;
import app.chat.MsgThreadsFragment;
import app.account.AccountAuthenticator;
import app.contacts.list.ContactListFragment;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import app.core.net.HttpClient;
import app.ui.more.HelloResponseTask;
import app.ui.more.MoreDrawerToggle;
import app.ui.more.MoreFragment;
import app.ui.profile.listener.ProfileChangeListener;
import app.settings.callbacks.AppSettings;
import app.lordalor.ReferAction;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;

/**
 * Activity displaying tabs (Contacts/Messages/Calls log)
 */
public class TabsFragmentActivity extends BaseActivity
    implements ProfileChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Created in onCreate. onNewIntent also moves it to the tab named in a new intent, so it must
     * already exist when a new intent arrives.
     */
    public ViewPager viewPager;
    public TabsPagerAdapter pagerAdapter;
    public PagerSlidingTabStrip tabStrip;

    /**
     * Assigned inside the TabsPagerAdapter constructor, not by the activity itself. The
     * page-change listener calls it when page 0 is selected, and the adapter is built in onCreate
     * before any page can be selected.
     */
    public ContactListFragment contactsFragment;

    /**
     * onPermissionsGranted acts only on grants that carry this request code; grants with any other
     * code are ignored there.
     */
    private static final int REQ_PERMISSION_DIALER = 99;

    /**
     * Each value is used directly as a ViewPager position by createStartIntent, onCreate and
     * onNewIntent. It must therefore match the fragment order in TabsPagerAdapter: contacts 0,
     * messages 1, call log 2.
     */
    public enum Tabs {
        TAB_CONTACTS(0),
        TAB_MESSAGES(1),
        TAB_CALLSLOG(2);

        public int value;

        private Tabs(int value) {
            this.value = value;
        }
    } // Tabs

    /**
     * The message shown is the obligatory-update resource text, a newline, then the
     * server-supplied text. Both cancel flags are false, so back and outside taps do not dismiss
     * it. The user must pick update (store page) or exit, and exit calls exitApp.
     */
    public static void showMandatoryUpdateDialog(final TabsFragmentActivity tabsFragmentActivity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(tabsFragmentActivity);
        builder.setTitle(R.string.hello_title_obligatory);
        String updateLinkOrAndroid = tabsFragmentActivity.getString(R.string.hello_message_obligatory);
        String messageForUser = updateLinkOrAndroid + "\n" + message;
        builder.setMessage(messageForUser);
        builder.setPositiveButton(tabsFragmentActivity.getText(R.string.hello_update), (dialog, id) -> tabsFragmentActivity.onUpdateClicked(dialog, id));
        builder.setNegativeButton(tabsFragmentActivity.getText(R.string.hello_exit), (dialog, id) -> tabsFragmentActivity.exitApp());
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same text layout as the mandatory dialog, but the dialog stays cancelable. The negative
     * button only dismisses it, so the user can keep using the current version.
     */
    public static void showOptionalUpdateDialog(final TabsFragmentActivity tabsFragmentActivity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(tabsFragmentActivity);
        builder.setTitle(R.string.hello_title_optional);
        String updateLinkOrAndroid = tabsFragmentActivity.getString(R.string.hello_message_optional);
        String messageForUser = updateLinkOrAndroid + "\n" + message;
        builder.setMessage(messageForUser);
        builder.setPositiveButton(tabsFragmentActivity.getText(R.string.hello_update),
            (dialog, id) -> tabsFragmentActivity.onOptionalUpdateClicked(dialog, id));
        builder.setNegativeButton(tabsFragmentActivity.getText(R.string.hello_do_not_update), (dialog, id) -> { /* do nothing */ } );
        builder.create().show();
    }

    /**
     * Handler for showing alert on outcome of hello api call.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // The Handler is built with the no-argument constructor inside the activity's field
            // initializer. It therefore runs on the looper of the thread that constructs the
            // activity, so the dialogs below are built on that thread even when another thread
            // sends the message.
            super.handleMessage(message);
            String messageText;
            // 0: mandatory update, 1: optional update
            switch (message.what) {
                case 0:
                    messageText = (String) message.obj;
                    showMandatoryUpdateDialog(TabsFragmentActivity.this, messageText);
                    break;
                case 1:
                    messageText = (String) message.obj;
                    showOptionalUpdateDialog(TabsFragmentActivity.this, messageText);
                    break;
            }
        }
    };

    /**
     * Posts os=and and dv=<app version name> to the hello endpoint built by the data manager, and
     * returns the response body. If anything throws, the error is logged and null is returned, so
     * callers must handle a null result. The activity argument is not read. The request completes
     * before this returns, so callers should run it off the UI thread.
     */
    public static String fetchHelloMessage(TabsFragmentActivity tabsFragmentActivity) {
        final String deviceVersion = VippieApplication.getVersionName();

        String response = null;
        final ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("os", "and"));
        nvps.add(new BasicNameValuePair("dv", deviceVersion));
        HttpClient httpClient = new HttpClient();
        try {
            response = httpClient.sendRequest(nvps,
                null,
                VippieApplication.getDataManager().buildUrl("/hello.ashx"),
                null).body;
        } catch (Exception ex) {
            AppLog.Logger.error("Error setting voicemail attachmend send email ", ex);
        }
        return response;
    }

    /**
     * Compares dotted version parts as integers, in order, over v2's length, and stops at the
     * first part that differs. Example: v1 {"1","4","2"} and v2 {"1","10","0"}: part 0 is equal,
     * then 4 < 10 gives true. A text comparison would have ranked "4" after "10". Equal versions
     * give false. Extra parts in v1 beyond v2's length are never read. Each part must parse as an
     * integer, or Integer.valueOf throws NumberFormatException.
     */
    public static boolean isVersionOlder(TabsFragmentActivity tabsFragmentActivity, String[] v1, String[] v2) {
        boolean res = false;
        for(int i = 0; i < v2.length; i++) {
            if(Integer.valueOf(v1[i]) > Integer.valueOf(v2[i])) {
                res = false;
                break;
            } else if(Integer.valueOf(v1[i]) < Integer.valueOf(v2[i])) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Create and return a new start intent for this activity
     */
    public static Intent createStartIntent(Context context, Tabs tab, int filterId) {
        // onCreate reads both extras. onNewIntent reads only the tab, so the filter takes effect
        // only when the activity is created.
        Intent intent = new Intent(context, TabsFragmentActivity.class);
        intent.putExtra(EXTRA_START_TAB, tab.value);
        intent.putExtra(EXTRA_START_FILTER, filterId);
        return intent;
    }


    /**
     * Intent extra keys: the tab is a Tabs.value position, and the filter is passed through to the
     * call log page arguments.
     */
    public static final String EXTRA_START_TAB = "start_tab_extra";
    public static final String EXTRA_START_FILTER = "start_filter_extra";

    public DrawerLayout drawerLayout;
    public View leftDrawerView;

    public ActionBarDrawerToggle drawerToggle;
    public MoreFragment leftDrawerFragment;

    /**
     * Asks the application to shut down, then also finishes this activity so the screen closes.
     */
    public void exitApp() {
        VippieApplication.exitApplication();
        this.finish();
    }
    /**
     * Handle intent which came to this activity
     *
     * @param intent
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // A fresh helper is created on every call. The pending number is stored on this instance
        // and then handed to its handler.
        CallInterceptHelper intentManager = new CallInterceptHelper(this);

        String action = intent.getAction();
        Uri uri = intent.getData();

        boolean supportedAction = false;

        // The action must exactly equal one of the helper's call actions. A supported action
        // without a data Uri still does nothing.
        if (action != null) {
            for (String a : CallInterceptHelper.callIntentActions) {
                if (a.equals(action)) {
                    supportedAction = true;
                    break;
                }
            }
        }

        if (supportedAction && uri != null) {
            // Uri.decode percent-decodes the whole Uri string, scheme included. For example,
            // "tel:%2B12345" becomes "tel:+12345" before it is stored as the pending number.
            intentManager.pendingNumber = Uri.decode(uri.toString());
            intentManager.interceptHandler
                .sendEmptyMessage(7);
        }
    }

    /**
     * Opens the store page through a market: URI with ACTION_VIEW. The dialog and id arguments are
     * not used. If no installed app handles that scheme, startActivity throws
     * ActivityNotFoundException.
     */
    public void onUpdateClicked(DialogInterface dialog, int id) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=APP_PACKAGE_ID"));
        startActivity(i);
    }

    /**
     * Same store intent as onUpdateClicked; it is wired to the optional dialog's positive button.
     */
    public void onOptionalUpdateClicked(DialogInterface dialog, int id) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=APP_PACKAGE_ID"));
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Writes EnableToSync=true on every create. apply() saves asynchronously, so the value is
        // visible in memory at once but may reach disk later.
        SharedPreferences preff = getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preff.edit();
        editor.putBoolean("EnableToSync", true);
        editor.apply();

        // Without forceBackground, the hello check runs on a new plain thread. With it,
        // registration is triggered only when SipManager is not already opening.
        if (!VippieApplication.forceBackground) {
            HelloResponseTask task = new HelloResponseTask(this);
            Thread thread = new Thread(task);
            thread.start();
        } else if (!((SipManager) SipManager.getInstance()).opening) {
            AppLog.Logger.debug("DialerTabsFragmentActivity.onCreate register is triggered");
            VippieApplication.triggerRegister();
        }

        final Intent intent = getIntent();
        // A push share intent is copied into a new ShareMessagesActivity intent and started, while
        // this activity continues building its own UI.
        if (MyFirebaseMessagingService.PushHelpers.isShareIntent(intent)) {
            Intent shareIntent = new Intent(this, ShareMessagesActivity.class);
            MyFirebaseMessagingService.PushHelpers.copyShareIntent(intent, shareIntent);
            startActivity(shareIntent);
        }

        // Handle intent
        handleIntent(getIntent());

        // The feedback flag is read here; its value is not used
        AppSettings.getInstance().preferences.settings.get("feedback_request_shown").getBoolean();

        AppLog.Logger.debug("DialerTabsFragmentActivity: OnCreate end");

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.drawer_layout);
        // Display toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarElevation();

        // Initiate view paging
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the contacts tab. A result of 0 from checkSelfPermission is
                // PERMISSION_GRANTED, so contacts are shown only when both read and write contacts
                // are granted; otherwise they are hidden.
                if (position == 0) {
                    if (ContextCompat.checkSelfPermission(TabsFragmentActivity.this, "android.permission.READ_CONTACTS") == 0
                        && ContextCompat.checkSelfPermission(TabsFragmentActivity.this, "android.permission.WRITE_CONTACTS") == 0) {
                        contactsFragment.setContactsVisible(true);
                        return;
                    }
                    contactsFragment.setContactsVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // Defaults to 0 when the extra is absent. The adapter only stores it as EXTRA_SHOW_TAB in
        // the call log fragment's arguments.
        int filterId = getIntent().getIntExtra(EXTRA_START_FILTER, 0);

        pagerAdapter = new TabsPagerAdapter(fm, filterId);

        // With three pages, a limit of 2 keeps every page attached from any selected page, so no
        // tab's fragment view is torn down while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // Without the extra, the pager opens on contacts.
        int tabId = getIntent().getIntExtra(EXTRA_START_TAB, Tabs.TAB_CONTACTS.value);

        viewPager.setCurrentItem(tabId);

        // Bind the tabs to the ViewPager
        getSupportActionBar();
        // The strip reads the pager's adapter for tab views, so this must follow setAdapter.
        tabStrip.setViewPager(viewPager);

        leftDrawerView = findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Registered as the drawer listener so opening and closing the drawer updates the toolbar
        // indicator; onPostCreate syncs its initial state.
        drawerToggle =
            new MoreDrawerToggle(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        // replace() puts the drawer fragment into the left_drawer container; onProfileChanged and
        // onBackPressed later use this same instance.
        leftDrawerFragment = new MoreFragment();

        getSupportFragmentManager().beginTransaction()
            .replace(R.id.left_drawer, leftDrawerFragment, null)
            .commit();


        AppLog.Logger.debug("ReferUtil: Checking referrer");

        // Runs on every create until has_referred is set. The Uri extra comes first; the name
        // string is the fallback.
        if (!AppSettings.getInstance().preferences.settings.get("has_referred").getBoolean()) {
            // Reads the REFERRER extra as a Parcelable Uri first. If that is missing, the
            // REFERRER_NAME string is parsed, and a ParseException leaves referrerUri null.
            Uri referrerUri = getIntent().getParcelableExtra("android.intent.extra.REFERRER");
            if (referrerUri == null) {
                // There is no Uri, but there could have been a referrer Uri as a String
                String referrer = getIntent().getStringExtra("android.intent.extra.REFERRER_NAME");
                if (referrer != null) {
                    try {
                        // Try parsing the string as a URI
                        referrerUri = Uri.parse(referrer);
                    } catch (ParseException ex) {
                        referrerUri = null;
                    }
                }
            }
            AppLog.Logger.debug("ReferUtil: referrer uri: " + referrerUri);

            String referralUserName = "";
            // Set and get referral Username if it was exist from referral link Uri
            if (referrerUri != null && "referrer".equals(referrerUri.getScheme())) {
                referralUserName = referrerUri.getHost();
            }

            // If a put throws, the error is logged and the object is still sent with whatever
            // fields were already added.
            JSONObject object = new JSONObject();
            AppSettings settings = AppSettings.getInstance();
            try {
                object.put("referralUserName", referralUserName);
                object.put("refereeUdid", HttpRequestSender.getDeviceId(this));
                object.put("refereePhoneNumber", settings.getPhoneNumber());
                object.put("refereeCountryCode", settings.getCountryCode());
            } catch (Exception ex) {
                AppLog.Logger.error("ReferUtil: ", ex);
            }
            String[] referParams = new String[] {object.toString()};
            // The request is queued every time this block runs; the has_referred flag itself is
            // not changed in this method.
            new ReferAction(false, this, referParams).execute(new IHttpAction[0]);
        }

        // Both services start only when the account user data holds exactly "true". A null or any
        // other value skips them on this create.
        Account account = AccountAuthenticator.getAccount(this);
        String eventsFirstTimeSyncFinished = AccountManager.get(this).getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED");
        if ("true".equals(eventsFirstTimeSyncFinished)) {
            //Launching events sync
            EventsSyncService.start(this);

            //launching connectivity sync
            ConnectivitySyncService.start(this);
        }

        // Each getInstanceId() call registers exactly one listener. The completion listener reads
        // the token only after confirming success, because getResult() on a failed task throws.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("PUSH", "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    Log.e("PUSH", "onComplete");
                    // The new token goes to HttpRequestSender on each successful completion, so it
                    // is sent again on every create.
                    HttpRequestSender.send(true, null, task.getResult().getToken(), null);
                }
            });
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.e("PUSH", "onCanceled");
                }
            });
        FirebaseInstanceId.getInstance().getInstanceId().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("PUSH", " " + e);
            }
        });
        // Turns on automatic messaging initialisation, so token generation can happen without a
        // further explicit call.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

    } // onCreate


    @Override
    public void onDestroy() {
        AppLog.Logger.debug("TabsActivity.onDestroy");
        // Disables the drawer indicator before the base teardown; drawerToggle is set in onCreate,
        // so this assumes onCreate finished.
        drawerToggle.setDrawerIndicatorEnabled(false);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // The call intent is handled first, then any share payload is forwarded, mirroring
        // onCreate.
        if (MyFirebaseMessagingService.PushHelpers.isShareIntent(intent)) {
            Intent shareIntent = new Intent(this, ShareMessagesActivity.class);
            MyFirebaseMessagingService.PushHelpers.copyShareIntent(intent, shareIntent);
            startActivity(shareIntent);
        }

        // A new intent without the tab extra switches the pager back to contacts, not to the
        // current tab.
        int tabId = intent.getIntExtra(EXTRA_START_TAB, Tabs.TAB_CONTACTS.value);
        viewPager.setCurrentItem(tabId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the home button first
        boolean handled;
        // The home item is consumed here only when the toggle's drawer indicator is enabled; everything else
        // goes to the superclass.
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.onOptionsItemSelected(item);
            handled = true;
        } else {
            handled = false;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenTitle() {
        // The title is always the contacts title, regardless of which tab is selected.
        return getString(R.string.contacts_title);
    }

    @Override
    public void onProfileChanged() {
        // Listeners may call this from any thread, so the avatar refresh is posted to the UI
        // thread. The null check covers a call before onCreate has created the drawer fragment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leftDrawerFragment != null) {
                    leftDrawerFragment.refreshAvatar();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        AppLog.Logger.info("DialerTabsFragmentActivity: back pressed");
        // Back is passed on only when tabVisible is true; otherwise it closes the
        // drawer view instead.
        if (!leftDrawerFragment.tabVisible) {
            // Closes the drawer with animation; back is not handed to the superclass in this case.
            drawerLayout.closeDrawer(leftDrawerView, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Account account = AccountAuthenticator.getAccount(this);
        AccountManager accountManager = AccountManager.get(this);
        // A null or empty sync flag, together with the contacts permissions granted, stores "" and relaunches
        // the app's launch activity with CLEAR_TOP, finishing this one.
        String contactsFinishedSync = accountManager.getUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC");

        // TextUtils.isEmpty is true for both null and "", so a missing flag and an empty flag take
        // the same path.
        if (TextUtils.isEmpty(contactsFinishedSync)) {
            if (EasyPermissions.hasPermissions(this, "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")) {
                accountManager.setUserData(AccountAuthenticator.getAccount(this), "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "");
                Intent intent;
                PackageManager pm = this.getPackageManager();
                // getLaunchIntentForPackage returns this package's launch activity intent. With
                // CLEAR_TOP, an existing instance of that activity and the activities above it are
                // reused instead of stacking a new copy.
                intent = pm.getLaunchIntentForPackage(this.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                finish();
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions with this activity as callback, which leads to
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == REQ_PERMISSION_DIALER) {
            Account account = AccountAuthenticator.getAccount(this);
            AccountManager accountManager = AccountManager.get(this);
            String contactsFinishedSync = accountManager.getUserData(account, "com.callmama.rcs.CONTACTS_FINISHED_SYNC");
            // Same relaunch as in onResume, but without the permission check. It runs only for
            // REQ_PERMISSION_DIALER.
            if (TextUtils.isEmpty(contactsFinishedSync)) {
                // If we have all permissions, we can perform contacts related action
                accountManager.setUserData(AccountAuthenticator.getAccount(this), "com.callmama.rcs.CONTACTS_FINISHED_SYNC", "");
                Intent intent;
                PackageManager pm = this.getPackageManager();
                intent = pm.getLaunchIntentForPackage(this.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                finish();
            }
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shows the settings dialog only when some of the denied permissions are permanently denied.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // TextUtils.isEmpty(null) is always true, so each of the four strings takes its
            // library or platform default text.
            String rationale_1 = (TextUtils.isEmpty(null)) ? getString(pub.devrel.easypermissions.R.string.rationale_ask_again) : null;
            String title_3 = (TextUtils.isEmpty(null)) ? getString(pub.devrel.easypermissions.R.string.title_settings_dialog) : null;
            String positiveButtonText_4 = (TextUtils.isEmpty(null)) ? getString(android.R.string.ok) : null;
            String negativeButtonText_5 = (TextUtils.isEmpty(null)) ? getString(android.R.string.cancel) : null;
            new AppSettingsDialog.Builder(this)
                .setThemeResId(-1)
                .setRationale(rationale_1)
                .setTitle(title_3)
                .setPositiveButton(positiveButtonText_4)
                .setNegativeButton(negativeButtonText_5)
                .setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
                .build().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Has the single-View signature of a click handler and does nothing when called.
     */
    public void nop(View v) {

    }

    /**
     * Override onPostCreate to synchronize the toggle state
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity's state has been restored, so the indicator matches whether the
        // drawer was left open or closed.
        drawerToggle.syncState();
    }
    /**
     * Propagate configuration changes to the drawer toggle
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle re-reads its up indicator and syncs, so it reflects the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    //crash to test
    public void forceCrash(View view)
    {
        // Throws every time it is called, ending the process with an uncaught exception.
        throw new RuntimeException("This is a crash");
    }

    /**
     * Supplies both the page fragments and the tab views. getCustomTabView draws an icon per
     * position in place of the page title text.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter
        implements PagerSlidingTabStrip.CustomTabProvider {

        /**
         * The order here (contacts, messages, call log) must match Tabs values, titles and
         * tabIcons, because positions index all three. getCount() returns a fixed 3 that must equal these
         * sizes.
         */
        public ArrayList<GroupChatEventListener> fragments = new ArrayList<GroupChatEventListener>();

        public String titles[] = new String[] {
            getString(R.string.contacts_title),
            getString(R.string.messages_threads_title),
            getString(R.string.calls_log_title)
        };

        /**
         * Selector drawables, one per position, in the same order as titles.
         */
        public int tabIcons[] = new int[] {
            R.drawable.contacts_tab_selector,
            R.drawable.messages_tab_selector,
            R.drawable.callslog_tab_selector
        };

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            Context context = TabsFragmentActivity.this;
            LayoutInflater mInflater = LayoutInflater.from(context);
            View layoutId = mInflater.inflate(R.layout.tab_layout, parent, false);
            ImageView tabTitle = (ImageView) layoutId.findViewById(R.id.tab_title);

            // Indexes tabIcons by position, so any position above 2 throws
            // ArrayIndexOutOfBoundsException.
            tabTitle.setImageDrawable(getResources().getDrawable(tabIcons[position]));
            return layoutId;
        }

        /**
         * Builds all three pages at once, in Tabs order, and sets the outer contactsFragment as a
         * side effect.
         */
        public TabsPagerAdapter(FragmentManager fm, int showTabId) {
            super(fm);

            contactsFragment = ContactListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.NORMAL, true);
            fragments.add(contactsFragment);

            fragments.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, false));

            Fragment callLogFragment = new CallLogFragment();
            Bundle callLogsArgs = new Bundle();
            // showTabId is the start filter from the intent; the call log fragment reads it from
            // its arguments.
            callLogsArgs.putInt("EXTRA_SHOW_TAB", showTabId);
            callLogFragment.setArguments(callLogsArgs);
            // The call log fragment is added through the raw list type
            ArrayList rawFragments = fragments;
            // CallLogFragment is typed as a plain Fragment, so adding it through the raw list
            // skips the compile-time GroupChatEventListener element check; getItem casts back to
            // Fragment.
            rawFragments.add(callLogFragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // Fixed at 3 to match the three entries added in the constructor; changing the page
            // list requires changing this count.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in the constructor instead of creating a new one, so each
            // position maps to one fixed fragment object.
            return (Fragment) fragments.get(position);
        }

        /**
         * Same lookup as getItem, for callers that need a page's fragment directly.
         */
        public Fragment getPageFragment(int position) {
            return (Fragment) fragments.get(position);
        }
    }
} // TabsActivity

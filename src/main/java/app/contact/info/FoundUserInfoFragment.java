/*
 * Shows the profile of a FoundUser passed in the fragment arguments: avatar, display name,
 * presence status and a single number row driven by NumberListAdapter. onCreate reads the user and
 * onCreateView binds the views and toolbar. loadFoundUser runs on every resume and after an
 * activity result of RESULT_OK; it rebuilds the adapter and registers this fragment with
 * RateChecker. Rate answers arrive in onRateInfo and are stored in numberRates, which every new
 * adapter shares, and a posted RatesUpdatedRunnable refreshes the UI. onPause unregisters the rate
 * listener.
 */
package app.contact.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.callmama.rcs.R;
import com.google.android.material.appbar.AppBarLayout;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.HashMap;

import app.core.BaseFragment;
import app.core.BaseFragmentActivity;
import app.core.features.AppComponent;
import app.core.service.presence.SipPresenceManager;
import app.rates.RateChecker;
import app.contact.info.result.ActivityResultHandler;
import app.util.StrUtil;
import lib.voip.presence.IPresenceManager;
import unique.packagename.VippieApplication;
import unique.packagename.features.search.FoundUser;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;

public class FoundUserInfoFragment extends BaseFragment implements View.OnTouchListener, AppBarLayout.OnOffsetChangedListener, RateChecker.Listener {
    private static final String TAG = "FoundUserInfoFragment";

    // parcable, contains foundUser being displayed
    private static final String P_FOUNDUSER = "p_founduser";

    public AppBarLayout appBar;

    // number section
    public FoundUser foundUser;
    public ImageView avatarView;
    public LinearListView numbersList;
    public NumberListAdapter numberAdapter;
    public LinearLayout savePanel;
    public LinearLayout addNewPanel;
    public CollapseActionBarView headerView;

    // check number rate API
    public RateChecker checkrateHandler;

    // store contains cached rate information
    public HashMap<String, RateChecker.RateInfo> numberRates;

    public ActivityResultHandler activityResultHandler;

    /**
     * Tracks the floating header for onOffsetChanged. It is true after the header was last made
     * visible and false after it was hidden. It starts false, so the first callback below 90%
     * shows the header.
     */
    public boolean headerCollapsed;

    /**
     * Bound to the Looper of the thread that constructs the fragment; rate results are posted to
     * it.
     */
    public final Handler uiHandler;
    public boolean loadPending;
    public boolean resumePending;

    public FoundUserInfoFragment() {
        this.headerCollapsed = false;
        // This map outlives each adapter, because loadFoundUser hands it to every new
        // NumberListAdapter. Rates fetched before a reload therefore still show after it.
        this.numberRates = new HashMap<String, RateChecker.RateInfo>();
        this.uiHandler = new Handler();
        this.loadPending = false;
        this.resumePending = false;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Returning false never consumes a touch, so it goes on to normal handling.
        return false;
    }

    @Override
    public void onRateInfo(final RateChecker.RateInfo rate, final String numberAsSearched) {
        // Results with an empty rate are dropped. The adapter was built with this same map, so
        // both puts land in one HashMap: one under the searched number and one under rate.prefix.
        // bindRow looks rates up by "int" plus the dialable number.
        if (!"".equals(rate.rate)) {
            this.numberRates.put(numberAsSearched, rate);
            NumberListAdapter numberAdapter = this.numberAdapter;
            numberAdapter.numberRates.put(rate.prefix, rate);
            final Handler uiHandler = this.uiHandler;
            if (uiHandler != null) {
                // The refresh runs through the handler instead of inside this callback. If the
                // handler were missing, the stored rate would only show on the next bind.
                uiHandler.post(new RatesUpdatedRunnable(this));
            }
        }
    }

    @Override
    public String getTitle(final Context context) {
        return null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.activityResultHandler != null) {
            this.activityResultHandler.handleResult(this, requestCode, resultCode, data);
        }
        // -1 is Activity.RESULT_OK. Only a successful result reloads the screen, and it does so
        // after the result handler has run.
        if (resultCode == -1) {
            this.loadFoundUser();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle ar = getArguments();
        // Arguments must be set before onCreate and must hold the FoundUser under P_FOUNDUSER;
        // every later load reads this field.
        this.foundUser = (FoundUser) ar.getParcelable(P_FOUNDUSER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.founduser_info, container, false);
        this.headerView = (CollapseActionBarView) view.findViewById(R.id.float_header_view);
        this.avatarView = (ImageView) view.findViewById(R.id.avatar_image);
        this.numbersList = (LinearListView) view.findViewById(R.id.contact_numbers_list);
        this.appBar = (AppBarLayout) view.findViewById(R.id.appbar);
        this.appBar.addOnOffsetChangedListener(this);
        this.savePanel = (LinearLayout) view.findViewById(R.id.panel_found_user_save);
        // The save panel is shown on every view creation. The add-new panel gets its click
        // listener later, in loadFoundUser.
        this.savePanel.setVisibility(View.VISIBLE);
        this.addNewPanel = (LinearLayout) view.findViewById(R.id.panel_found_user_add_new);
        // The toolbar becomes the support action bar, with an up button, only when the host is a
        // BaseFragmentActivity.
        if (getActivity() instanceof BaseFragmentActivity) {
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((BaseFragmentActivity) this.getActivity()).setSupportActionBar(toolbar);
            final ActionBar actionBar = ((BaseFragmentActivity) this.getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        return view;
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        final int maxScroll = appBarLayout.getTotalScrollRange();
        // Example: with a scroll range of 200 and an offset of -180, the percentage is 0.9, so a
        // visible header is hidden. At -170 the percentage is 0.85 and the header is shown again.
        // The flag check makes each change happen once per crossing.
        final float percentage = Math.abs(verticalOffset) / (float) maxScroll;
        if (percentage >= 0.9f && this.headerCollapsed) {
            this.headerView.setVisibility(View.GONE);
            this.headerCollapsed = !this.headerCollapsed;
        } else if (percentage < 0.9 && !this.headerCollapsed) {
            this.headerView.setVisibility(View.VISIBLE);
            this.headerCollapsed = !this.headerCollapsed;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.checkrateHandler != null) {
            // This pairs with the addListener call in loadFoundUser, which registers again on the
            // next resume.
            this.checkrateHandler.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole screen is rebuilt on each resume, including a new adapter and a fresh
        // registration for rate results.
        this.loadFoundUser();
        // When the flag is set, it is cleared first and a PendingResumeRunnable then runs on the
        // UI thread.
        if (this.resumePending) {
            this.resumePending = false;
            getActivity().runOnUiThread(new PendingResumeRunnable(this));
        }
    }

    public final void loadFoundUser() {

        // check rates API
        checkrateHandler = ((AppComponent) VippieApplication.getComponentHolder()).rateChecker;
        // The checker is fetched anew on each load. If it is missing, only an error is logged and
        // this screen receives no rates.
        if (this.checkrateHandler != null) {
            this.checkrateHandler.addListener(this);
        } else {
            Log.e(TAG, "problem obtaining checkrateHandler");
        }

        // phones
        String numberToAdd = foundUser.phoneNumber;
        // The row shows the phone number, or the email when the number is empty, and the login is
        // passed as the Phone's second argument.
        String originalName = TextUtils.isEmpty(numberToAdd) ? foundUser.email : numberToAdd;
        Phone uriToAdd = new Phone(originalName, foundUser.login, 0, null, false);
        // The adapter gets a one-element array, no contact and video disabled. It builds exactly
        // one row, and its call and video listeners target the found user.
        numberAdapter = new NumberListAdapter(getActivity(), new Phone[]{uriToAdd}, null, numberRates, foundUser, false);
        Log.e(TAG, "loading number section for foundUserInfo");
        numbersList.setAdapter(numberAdapter);

        // avatar
        String avatarPath = "";
        // An avatar path is built only when the user has a file and a non-empty login; otherwise
        // avatarPath stays empty.
        if (foundUser.fileExist) {
            if (!TextUtils.isEmpty(foundUser.login)) {
                avatarPath = StorageUtils.getPath("temp/") + foundUser.login + "_thumbnail.jpg";
            }
        }
        AppImageLoader.getInstance().displayImage(avatarPath, this.avatarView, AppImageLoader.contactAvatarOptions);

        // name
        String displayName = ((TextUtils.isEmpty(foundUser.firstName) ? "" : foundUser.firstName) + " " + (TextUtils.isEmpty(foundUser.lastName) ? "" : foundUser.lastName)).trim();
        // First and last name are joined with a space and trimmed, so a lastName of "Lee" alone
        // gives "Lee". When both are empty, the login is shown instead.
        if (TextUtils.isEmpty(displayName)) {
            displayName = foundUser.login;
        }
        headerView.titleText.setText(displayName);

        // status
        IPresenceManager presenceManager = (IPresenceManager) ((SipManager) VippieApplication.getSipManager()).presenceManager;
        // Presence is looked up from a Phone built with the phone number and login. The email
        // fallback used for the row plays no part here.
        SipFormattedUri tmpUri = new Phone(foundUser.phoneNumber, foundUser.login, 0, null, false).toFormattedUri();
        String status = ((SipPresenceManager) presenceManager).getPresence(tmpUri, -1L).presenceText;
        // The status line is filled and shown, wrapped in quotes, only when the presence text is
        // non-empty.
        if (!TextUtils.isEmpty(status)) {
            headerView.statusText.setText(StrUtil.concat("\"", status, "\""));
            headerView.statusText.setVisibility(View.VISIBLE);
        }
        // The listener is attached again on each load and holds a reference to this fragment.
        addNewPanel.setOnClickListener(new AddNewClickListener(this));
    }
}

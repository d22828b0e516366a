/*
 * Fragment for the More drawer panel, showing the user's avatar, account status, name, presence
 * text and a list of menu rows. onAttach keeps the host as a TabsFragmentActivity. onCreateView
 * builds the views, adds a registration listener and a presence-text broadcast receiver, and loads
 * the default profile; onDestroyView removes that listener and receiver. onResume refreshes the
 * avatar, status, text and name from the loaded profile, and onStop closes the drawer when it was
 * left open. The inner receiver and profile callback update the text views when the presence text
 * or the profile changes.
 */
package app.ui.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;

import n.a.dialer.ui.AccountStatusIndicator;
import sip.base.AbstractSipManager;
import app.ui.photo.PhotoChangeDialog;
import app.profile.ContactInfo;
import app.profile.ProfileRepository;
import app.menu.MenuItem2;
import app.menu.MenuItemList;

import lib.voip.log.AppLog;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class MoreFragment extends Fragment {
    public PresenceTextReceiver presenceReceiver;
    public ImageView avatarView;
    /**
     * Becomes true on the first onResume and stays true.
     */
    public Boolean initialized = Boolean.FALSE;
    public TextView statusView;
    public TextView usernameView;
    public TabsFragmentActivity activity;

    /**
     * When this is false, onStop closes the drawer.
     */
    public boolean tabVisible = true;

    /**
     * Loaded in onCreateView. onResume and the presence receiver read the presence text and name
     * from it.
     */
    public ContactInfo profileSource;
    public AccountStatusIndicator avatarStatus;


    /**
     * Entries must be added before onCreateView, which builds one row per item in list order.
     */
    public MenuItemList menuEntries = new MenuItemList();

    public MoreFragment() {
    }

    /**
     * Called on view creation and on every resume, so a changed avatar path shows up.
     */
    public void refreshAvatar() {
        final String avatarPath = AvatarManager.getInstance().getAvatarPath();
        AppImageLoader.getInstance().displayPhotoWithSize(avatarPath, avatarView, getString(R.string.message_me), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host of any other type is rethrown as a ClassCastException that names the host.
            this.activity = (TabsFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be TabsFragmentActivity");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.more_fragment, container, false);

        this.avatarView = (ImageView) rootView.findViewById(R.id.avatar_image);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoChangeDialog.newInstance(true).show(getActivity().getSupportFragmentManager(), "photoChange");
            }
        });
        refreshAvatar();

        final ImageView statusIcon = (ImageView) rootView.findViewById(R.id.avatar_status_icon);
        // The indicator's registration listener is added to its account's SIP manager next and
        // removed in onDestroyView, so each view creation is matched by one removal.
        avatarStatus = new AccountStatusIndicator(statusIcon);

        ((AbstractSipManager) avatarStatus.account).addListener(avatarStatus.registrationListener);

        // populate my menu entries
        ViewGroup menu = (ViewGroup) rootView.findViewById(R.id.main_menu);
        for (MenuItem2 menuItem : this.menuEntries.items) {
            View menuEntry = inflater.inflate(R.layout.main_menu_entry, menu, false);

            final ViewGroup menuItemView = (ViewGroup) menuEntry.findViewById(R.id.main_menu_entry);
            final MenuEntryClickListener mec = new MenuEntryClickListener(this, menuItem);
            menuItemView.setOnClickListener(mec);

            ImageView menuEntryIcon = (ImageView) menuEntry.findViewById(R.id.main_menu_entry_icon);
            menuEntryIcon.setImageResource(menuItem.getIconRes());

            TextView menuEntryLabel = (TextView) menuEntry.findViewById(R.id.main_menu_entry_label);
            menuEntryLabel.setText(menuItem.getTitle(getResources()));

            // Inflating with the menu as parent, without attaching, gives the row layout params of
            // the menu's type, which addView then reuses.
            menu.addView(menuEntry, menuEntry.getLayoutParams());
        }

        final String statusHint = getString(R.string.profile_my_status);

        this.statusView = (TextView) rootView.findViewById(R.id.contact_info_status);
        this.statusView.setFocusable(false);
        this.statusView.setHint(statusHint);
        this.statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log.debug("DialerTabsFragmentActivity: more edit text clicked");
                // The host activity must also be an AppCompatActivity, or this cast throws.
                MyProfileActivity.openEditor(statusView, statusIcon, (AppCompatActivity) getActivity());
            }
        });

        // The callback fills in the username when loading succeeds. The returned profile is kept
        // for later reads of the presence text and name.
        this.profileSource = ProfileRepository.loadDefaultProfile(getActivity(), new PresenceTextListener(), false);
        // receiver for local presence text changes
        presenceReceiver = new PresenceTextReceiver();
        // The action is the PRESENCE_TEXT name, the same action PresenceSaveClickListener queues
        // when the presence text changes.
        getActivity().registerReceiver(presenceReceiver, new IntentFilter(MyProfileEntry.PRESENCE_TEXT.name()));

        this.usernameView = (TextView) rootView.findViewById(R.id.profile_top_username);

        return rootView;
    }


    @Override
    public void onDestroyView() {


        ((AbstractSipManager) this.avatarStatus.account).removeListener(this.avatarStatus.registrationListener);

        AvatarManager.getInstance().listeners.remove(null);

        // Pairs with the registerReceiver call in onCreateView, since a new receiver is created
        // for each view.
        getActivity().unregisterReceiver(presenceReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            refreshAvatar();
            avatarStatus.refreshStatus();
        }

        if (!initialized) {
            initialized = true;

        }

        // Runs after onCreateView, so the views and profileSource are set. The text is re-read on
        // every resume.
        statusView.setText(profileSource.getPresenceText());

        // First and last names go on separate lines, so Ann and Lee show as two lines.
        usernameView.setText(profileSource.getFirstName() + "\n" + profileSource.getLastName());
    }


    @Override
    public void onStop() {
        super.onStop();

        if (!tabVisible) {
            activity.drawerLayout.closeDrawer(activity.leftDrawerView, true);
        }
    }
    // listens for changes of the own presence text
    public class PresenceTextReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.log.debug("OnMyTextChangesReceiver onReceive");
            // The text is re-read from profileSource rather than taken from the intent, and it is
            // set on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(profileSource.getPresenceText());
                }
            });
        }
    }

    /**
     * Callback for loadDefaultProfile. A failure leaves the username text as it was.
     */
    public class PresenceTextListener implements ProfileRepository.ProfileCallback {
        @Override
        public void onSuccess(ContactInfo profile) {
            usernameView.setText(profile.getFirstName() + "\n" + profile.getLastName());
        }

        @Override
        public void onFailure() {
        }
    }
}

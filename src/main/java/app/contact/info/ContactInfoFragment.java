/*
 * Shows one contact's details: its numbers with call rates, avatar, presence status, an invite
 * section and, for users found by search, panels to save them. loadContact resolves the contact
 * from fragment arguments and intent extras and registers for rates. showContact then builds the
 * numbers adapter, the header texts and the presence subscription. Both run on every resume and
 * after a successful activity result. Rate callbacks and the avatar loader reach the views by
 * posting runnables to the shared handler, while presence broadcasts go through runOnUiThread.
 */
package app.contact.info;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;
import com.google.android.material.appbar.AppBarLayout;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;
import java.util.HashMap;

import app.core.BaseFragment;
import app.core.BaseFragmentActivity;
import app.core.contacts.ContactStore;
import app.core.features.AppComponent;
import app.core.service.presence.SipPresenceManager;
import app.rates.RateChecker;
import app.contact.info.actions.ContactImporter;
import app.sip.core.PresenceInfo;
import util.StringUtils;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.search.FoundUser;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class ContactInfoFragment extends BaseFragment implements RateChecker.Listener,View.OnTouchListener,AppBarLayout.OnOffsetChangedListener {

    /**
     * Favourite flag shown in the menu. It is restored from saved state and overwritten by
     * updateFavoriteIcon whenever a contact is loaded.
     */
    public boolean favorite;
    public Contact contact;
    public ImageView avatarImage;
    public ImageButton inviteButton;

    public NumberListAdapter numbersAdapter;
    public String presenceText = "";
    public FoundUser foundUser;
    public LinearLayout savePanel;
    public LinearLayout addNewPanel;
    public LinearLayout addExistingPanel;
    public CollapseActionBarView collapseActionBar;
    /**
     * Last import or edit action that was started, kept so onActivityResult can hand it the
     * result.
     */
    public ContactImporter contactAction;
    public RateChecker rateHandler;
    public LinearListView numbersList;
    public ActionBarView toolbarHeader;
    public LinearLayout inviteSection;
    /**
     * Records which header is showing. onOffsetChanged flips it on each switch, so the views are
     * only toggled when the 90 percent mark is crossed.
     */
    public boolean collapsed = false;
    public boolean videoPossible = true;
    /**
     * Bit flags that pick which optional sections onCreateView shows. The default sets every bit
     * except the sign bit, so all listed sections appear.
     */
    public int panels = Integer.MAX_VALUE;
    /**
     * Rates keyed by the number that was checked. Each new NumberListAdapter receives this map, so
     * known rates survive the rebuild in showContact.
     */
    public HashMap<String, RateChecker.RateInfo> rateEntries = new HashMap<>();
    public ContactMode contactMode = ContactMode.NORMAL;

    public PresenceReceiver presenceReceiver;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment; the rate
     * and avatar runnables are posted here.
     */
    public final Handler handler = new Handler();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch event unconsumed.
        return false;
    }

    /**
     * Receives presence-change broadcasts for one subscribed URI. The URI is kept so that
     * onDestroyView can unsubscribe the same receiver.
     */
    public class PresenceReceiver extends BroadcastReceiver {

        public SipUri sipUri;

        public PresenceReceiver(SipUri sipUri) {
            this.sipUri = sipUri;
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            // The update runs through runOnUiThread because updatePresenceStatus changes views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePresenceStatus(ContactInfoFragment.this, intent);
                }
            });
        }
    }

    @Override
    public void onRateInfo(RateChecker.RateInfo rateInfo, String rateNumber) {
        // Empty rate strings are dropped. A rate is stored by checked number in rateEntries and by
        // prefix in the adapter, then the list is redrawn through the handler. This relies on
        // showContact having already built numbersAdapter.
        if (!"".equals(rateInfo.rate)) {
            rateEntries.put(rateNumber, rateInfo);
            numbersAdapter.numberRates.put(rateInfo.prefix, rateInfo);
            if (handler != null) {
                handler.post(new NotifyAdapterRunnable(this));
            }
        }
    }

    public static void updatePresenceStatus(ContactInfoFragment fragment, Intent intent) {

        // A missing extra reads as 0, which matches no case, so the earlier text is written back
        // unchanged.
        int statusExtra = intent.getIntExtra("onPresenceChangedStatusExtra", 0);

        // other status values keep the previous text and icon
        switch (statusExtra) {
            case 2: // online
                fragment.presenceText = fragment.getString(R.string.presence_online);
                fragment.collapseActionBar.setPresenceIcon(R.drawable.online);
                break;
            case 3: // offline
                // A positive timestamp is shown as a relative span at minute resolution, such as
                // "5 minutes ago". A missing extra (-1) or a zero value gives the plain offline
                // text.
                long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1);
                if (timestamp > 0) {
                    // "time elapsed" display
                    fragment.presenceText = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                    fragment.collapseActionBar.setPresenceIcon(R.drawable.offline);
                } else {
                    fragment.presenceText = fragment.getString(R.string.presence_offline);
                    fragment.collapseActionBar.setPresenceIcon(R.drawable.offline);
                }
                break;
            case 4: // away
                fragment.presenceText = fragment.getString(R.string.presence_away);
                fragment.collapseActionBar.setPresenceIcon(R.drawable.busy);
                break;
            case 5: // do not disturb
                fragment.presenceText = fragment.getString(R.string.presence_busy);
                fragment.collapseActionBar.setPresenceIcon(R.drawable.away);
                break;
        }

        // Both headers get the same text, so the expanded and compact views agree.
        fragment.collapseActionBar.statusText.setText(fragment.presenceText);
        fragment.toolbarHeader.statusText.setText(fragment.presenceText);
    }


    /**
     * Resolves the contact in this order: lookup key, contact id, call-log display name, and
     * finally a bare number. It also registers this fragment for rate callbacks.
     */
    public final void loadContact() {
        long contactId = -1;
        String lookupKey = null;
        // The lookup key comes from the arguments first; the activity intent is used only when
        // that key is empty.
        if (getArguments() != null) {
            lookupKey = getArguments().getString("p_lookupkey");
        }
        if (TextUtils.isEmpty(lookupKey)) {
            lookupKey = getActivity().getIntent().getStringExtra("EXTRA_LOOKUP_KEY");
        }
        if (!TextUtils.isEmpty(lookupKey)) {
            contact = StringUtils.contactSource.findByLookupKey(lookupKey);
        } else {
            // Without a lookup key, the id comes from the intent. The arguments are consulted only
            // if the intent carried no id.
            contactId = getActivity().getIntent().getLongExtra("EXTRA_CONTACT_ID", -1L);
            if (getArguments() != null && contactId == -1L) {
                contactId = getArguments().getLong("p_contactId", -1L);
            }
            if (contactId < 0) {
                // When there is still no id, the display name passed from the call log is
                // searched. A missing name is searched as "".
                String displayName = getActivity().getIntent().getStringExtra("extra_call_log_displayname");
                if (displayName == null) {
                    displayName = "";
                }
                Contact c = StringUtils.contactSource.findByName(displayName, false);
                if (c != null) {
                    contactId = c.id;
                } else {
                    contactId = -1L;
                }
            }
            // contact is not cleared beforehand, so when no id is found, the contact from an
            // earlier call stays in place.
            if (contactId >= 0L) {
                contact = StringUtils.contactSource.findById(contactId);
            }
        }
        // An unknown number becomes a temporary contact with id -1 that holds only that number. If
        // there is no number extra, the method returns here and skips rate registration.
        if (contact == null || (contact.id < 0)) {
            String notAContactNumber = getActivity().getIntent().getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER");
            if (notAContactNumber == null) {
                return;
            }
            Contact contact = new Contact();
            Phone phone = new Phone(notAContactNumber, null, 0, null, true);
            contact.phones.add(phone);
            contact.displayName = notAContactNumber;
            contact.id = -1L;
            this.contact = contact;
            // For a user found by search, the save panel is shown, the avatar is fetched and both
            // add panels are wired.
            if (foundUser != null) {
                savePanel.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AvatarManager avatarManager = AvatarManager.getInstance();
                        String login = ContactInfoFragment.this.foundUser.login;
                        // The fetch is synchronized on the shared AvatarManager instance. Decoding
                        // happens afterwards in AvatarLoadRunnable, posted to the handler.
                        synchronized (avatarManager) {
                            avatarManager.fetchAvatar(login, 0, 0, AvatarManager.AvatarType.FULL_SIZE);
                        }

                        handler.post(new AvatarLoadRunnable(ContactInfoFragment.this));
                    }
                }).start();
                addNewPanel.setOnClickListener(new SaveContactClickListener(this));
                addExistingPanel.setOnClickListener(new AddExistingContactClickListener(this));
            }
        }

        // A contact with no numbers finishes the activity, but the rest of this method still runs.
        if (contact.phones.size() == 0) {
            getActivity().finish();
        }
        // The listener is added on every call. onPause removes it, which pairs with this
        // registration on each resume.
        rateHandler = ((AppComponent) VippieApplication.getComponentHolder()).rateChecker;
        if (rateHandler != null) {
            rateHandler.addListener(this);
        } else {
            Log.e("ContactInfoFragment", "problem obtaining checkrateHandler");
        }
    }

    public final void showContact() {
        // Does nothing when loadContact left no contact.
        if (contact != null) {
            //create the adapter here with the hashmap of rateprices
            numbersAdapter = new NumberListAdapter(getActivity(), contact.phones.toArray(new Phone[contact.phones.size()]), contact, rateEntries, foundUser, videoPossible);
            Log.e("ContactInfoFragment", "contact has " + contact.phones.size());
            numbersList.setAdapter(numbersAdapter);

            AppImageLoader.getInstance().displayImage(contact.photoUri, avatarImage, AppImageLoader.contactAvatarOptions);
            AppImageLoader.getInstance().displayPhotoOrGroup(contact.photoUri, toolbarHeader.avatarView, "", false);
            SipUri sipUri = contact.getSipUri();
            // The invite section is hidden when the contact has a non-paid SIP URI or the found
            // user has a login. For example, a found user with login "ann" hides it even for a
            // number-only contact.
            boolean showInviteSection = true;

            if (sipUri != null && !sipUri.paid) {
                showInviteSection = false;
            }
            if (foundUser != null) {
                if (!TextUtils.isEmpty(foundUser.login)) {
                    showInviteSection = false;
                }
            }
            if (showInviteSection) {
                inviteSection.setVisibility(View.VISIBLE);
                View.OnClickListener onClickListener = new LordaLorClickListener(this);
                inviteButton.setOnClickListener(onClickListener);
                inviteSection.setOnClickListener(onClickListener);
            } else {
                inviteSection.setVisibility(View.GONE);
            }
            // Presence is shown only for a default SIP URI that is not paid and can be formatted.
            sipUri = contact.getDefaultSipUri();
            if (sipUri != null) {
                SipManager sipManager = (SipManager) VippieApplication.getSipManager();

                if (!sipUri.paid) {
                    SipFormattedUri formattedUri = sipUri.toFormattedUri();

                    // store contact id
                    long contactId = contact != null ? contact.id : -1;
                    if (formattedUri != null) {
                        SipPresenceManager manager = (SipPresenceManager) sipManager.presenceManager;
                        PresenceInfo presenceInfo = manager.getPresenceInfo(formattedUri, contact != null ? contact.id : -1L);
                        collapseActionBar.presenceText.setText(presenceInfo.presenceText);
                        collapseActionBar.presenceText.setVisibility(View.VISIBLE);
                        // Subscribes only while presenceReceiver is unset. showContact runs on
                        // every resume, and without this check each resume would subscribe again.
                        if (presenceReceiver == null) {
                            presenceReceiver = new PresenceReceiver(formattedUri);
                            manager.subscribe(getActivity(), formattedUri, contactId, presenceReceiver);
                        }
                    }
                }
            }
            collapseActionBar.titleText.setText(contact.displayName);
            toolbarHeader.titleText.setText(contact.displayName);

            // A group contact gets a PolicyOptionsChatFragment in content_policy_fragment. Its
            // arguments are the contact, its default SIP login, and its first number or "".
            if (contact.isGroup()) {
                Contact contact = this.contact;
                String login = contact.getDefaultSipUri().login;
                String number = "";
                if (numbersList != null && !this.contact.phones.isEmpty()) {
                    number = this.contact.phones.iterator().next().getNumber();
                }
                Bundle extras = new Bundle();
                extras.putParcelable("contact", contact);
                extras.putString("login", login);
                extras.putString("number", number);
                Fragment fragment = new PolicyOptionsChatFragment();
                fragment.setArguments(extras);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_policy_fragment, fragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Takes the loaded contact's flag when there is one; otherwise the restored value stays.
     */
    public final void updateFavoriteIcon(MenuItem item) {
        if (contact != null) {
            favorite = contact.favorite;
        }
        item.setIcon(favorite ? R.drawable.contacts_actions_fav : R.drawable.contacts_actions_add_to_fav);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The pending action receives every result whatever its code. The contact is reloaded only
        // on RESULT_OK.
        if (contactAction != null) {
            contactAction.handleResult(this, requestCode, resultCode, intent);
        }

        if (resultCode == Activity.RESULT_OK) {
            loadContact();
            showContact();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the favourite flag before any contact is loaded.
        if (savedInstanceState != null) {
            favorite = savedInstanceState.getBoolean("extra_favorite_state");
        }

        // A missing panels extra keeps every optional section visible.
        panels = getActivity().getIntent().getIntExtra("panels", Integer.MAX_VALUE);

        foundUser = getActivity().getIntent().getParcelableExtra("EXTRA_FOUND_USER");
        Intent intent = getActivity().getIntent();
        ContactMode mode = ContactMode.NORMAL;
        if (intent != null) {
            // The mode extra is an ordinal into ContactMode.values(). A missing extra gives
            // ordinal 0, and an out-of-range value throws ArrayIndexOutOfBoundsException.
            mode = ContactMode.values()[intent.getIntExtra("mode", 0)];
        }
        contactMode = mode;
        if (null != getArguments()) {
            videoPossible = getArguments().getBoolean("p_video_possible", true);
            // The p_mode argument applies only when the intent's mode came out as NORMAL.
            if (contactMode.equals(ContactMode.NORMAL)) {
                contactMode = ContactMode.values()[getArguments().getInt("p_mode", 0)];
            }
        }
        // Without this call, onCreateOptionsMenu is never invoked and the favourite and edit items
        // do not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_info, menu);

        MenuItem item = menu.findItem(R.id.action_contact_favorite);
        updateFavoriteIcon(item);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_info, container, false);
        collapseActionBar = (CollapseActionBarView) v.findViewById(R.id.float_header_view);
        toolbarHeader = (ActionBarView) v.findViewById(R.id.toolbar_header_view);
        // The compact header's own back icon is hidden.
        if (toolbarHeader != null) {
            View view = toolbarHeader.findViewById(R.id.back_ic);
            view.setVisibility(View.GONE);
        }
        avatarImage = v.findViewById(R.id.avatar_image);

        numbersList = (LinearListView) v.findViewById(R.id.contact_numbers_list);
        inviteButton = (ImageButton) v.findViewById(R.id.contact_info_invite_btn);
        inviteButton.setVisibility(View.VISIBLE);
        TextView inviteText = (TextView) v.findViewById(R.id.contact_info_invite_text);
        inviteSection = v.findViewById(R.id.contact_info_invite_section);
        // The invite string is formatted with the app name as its argument.
        inviteText.setText(String.format(getString(R.string.contact_invite_to_vippie), getString(R.string.app_name)));


        savePanel = v.findViewById(R.id.panel_found_user_save);

        addNewPanel = v.findViewById(R.id.panel_found_user_add_new);
        addExistingPanel = v.findViewById(R.id.panel_found_user_add_existing);

        AppBarLayout appBarLayout = v.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(this);

        // Only BaseFragmentActivity hosts get the layout toolbar as their action bar, with up
        // navigation enabled.
        if (getActivity() instanceof BaseFragmentActivity) {
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ((BaseFragmentActivity) getActivity()).setSupportActionBar(toolbar);
            ((BaseFragmentActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseFragmentActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }

        // {panel flag, view id}: a section is shown only when its flag is set in panels
        int[][] sections = {
                {4, R.id.contacts_call_log_section_incoming},
                {256, R.id.panel_bottom_bar},
        };

        // A section is visible only when its flag bit is set. For example, panels = 4 shows the
        // incoming call-log section and hides the bottom bar, because 4 & 256 is 0.
        for (int i = 0; i < sections.length; i++) {
            View sectionView = v.findViewById(sections[i][1]);
            if (sectionView != null) {
                boolean visible = (0 != (panels & sections[i][0]));
                int visibility = visible ? View.VISIBLE : View.GONE;

                sectionView.setVisibility(visibility);
            }
        }
        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes with the same receiver and URI that showContact used to subscribe.
        if (presenceReceiver != null) {
            SipManager sipManager = (SipManager) VippieApplication.getSipManager();
            SipPresenceManager presenceManager = (SipPresenceManager) sipManager.presenceManager;
            presenceManager.unsubscribePresence(getActivity(), presenceReceiver.sipUri, presenceReceiver);
        }
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int scrollRange = appBarLayout.getTotalScrollRange();
        // The fraction is the absolute offset over the total range, so offset -270 of a 300 range
        // gives 0.9. When both are zero the result is NaN and neither branch runs.
        float percentage = (float) Math.abs(i) / (float) scrollRange;
        // At 0.9 or more with collapsed set, the compact toolbar header replaces the large header.
        // Below 0.9 with the flag clear, the large header returns.
        if (percentage >= 0.9f && collapsed) {
            toolbarHeader.setVisibility(View.VISIBLE);
            collapseActionBar.setVisibility(View.GONE);
            collapsed = !collapsed;
        } else if(percentage < 0.9 && !collapsed){
            toolbarHeader.setVisibility(View.GONE);
            collapseActionBar.setVisibility(View.VISIBLE);
            collapsed = !collapsed;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_edit: {
                // Editing is offered only for stored contacts; id -1 marks the temporary contact
                // built in loadContact. The importer is kept so the result for request code 12
                // reaches it.
                if (contact != null && contact.id != -1) {
                    ContactImporter action = new ContactImporter(null);
                    startActivityForResult(action.createEditIntent(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id)),
                            12);
                    contactAction = action;
                }
                break;
            }
            case R.id.action_contact_favorite: {
                if (contact != null) {
                    // The flag is toggled in memory first. The icon is updated and the contact
                    // saved to the legacy store only when setFavorite reports a count above zero.
                    contact.favorite = !contact.favorite;
                    favorite = contact.favorite;
                    int count = ContactStore.getInstance().setFavorite(contact,
                            contact.favorite);
                    if (count > 0) {
                        updateFavoriteIcon(item);
                        ((ContactStore) VippieApplication.getLegacyConfig()).saveContact(contact);
                    }
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // Pairs with the addListener call in loadContact.
        if (rateHandler != null) {
            rateHandler.removeListener(this);
        }
        if (numbersAdapter != null) {
            // Clears the adapter's ratesChecked flag while paused.
            numbersAdapter.ratesChecked = false;
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloads and redisplays on every resume, so changes made in other screens appear here.
        loadContact();
        showContact();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back.
        outState.putBoolean("extra_favorite_state", favorite);
    }

    @Override
    public String getTitle(Context context) {
        // This fragment supplies no title.
        return null;
    }

}

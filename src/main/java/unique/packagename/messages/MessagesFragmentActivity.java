/*
 * Shows a one-to-one conversation screen for a SIP address. onCreate resolves the address, contact
 * and optional draft text from the launching intent, and getFragment hands them to the message
 * fragment as arguments. The header shows the contact or the bare address, and two feeds keep its
 * text current. Presence broadcasts reach PresenceReceiver, handlePresenceIntent turns them into
 * text, and PresenceHandler posts that text to the header; typing-state XML arrives through
 * onUriReady while the screen is resumed. onResume registers the listener and subscribes to
 * presence once, onPause removes the listener, and onDestroy unsubscribes.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;

import util.StringUtils;

import app.core.BaseActivity;
import app.core.BaseFragmentActivity;
import app.chat.MessagesFragment;
import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;
import app.contacts.sync.ContactDataBuilder;
import app.core.service.presence.SipPresenceManager;
import app.sip.core.UriReadyListener;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.ConversationActionBarView;

public class MessagesFragmentActivity extends BaseFragmentActivity implements UriReadyListener
{
    /**
     * Header bar found in setUpLayout; onCreate, onUriReady and PresenceHandler update its avatar,
     * title, presence and typing views.
     */
    public ConversationActionBarView headerView;
    /**
     * Remote address; onCreate finishes the activity when no source yields one, and the later
     * methods dereference it without null checks.
     */
    public SipUri uri;
    public String initialText;
    public Contact contact;

    /**
     * Maps a presence broadcast's status extra to header text: 2 shows online, 4 away, 5 busy, and
     * 3 shows a last-seen time or offline. Any other value, including the 0 read for a missing
     * extra, leaves the header unchanged.
     */
    public static void handlePresenceIntent(MessagesFragmentActivity activity, Intent intent)
    {
        int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
        switch (status)
        {
            case 2:
                activity.showPresenceText(activity.getString(R.string.presence_online));
                break;
            case 3:
            {
                // A missing timestamp reads as -1, so it and 0 both fall to the offline text; a
                // positive one is rendered relative to now with minute resolution, such as "5
                // minutes ago" in English.
                long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1L);
                if (timestamp > 0L)
                {
                    activity.showPresenceText(DateUtils.getRelativeTimeSpanString(timestamp,
                            Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString());
                }
                else
                {
                    activity.showPresenceText(activity.getString(R.string.presence_offline));
                }
                break;
            }
            case 4:
                activity.showPresenceText(activity.getString(R.string.presence_away));
                break;
            case 5:
                activity.showPresenceText(activity.getString(R.string.presence_busy));
                break;
        }
    }

    public static Intent createIntent(Context context, SipUri sipUri, Contact contact)
    {
        return createIntentWithText(context, sipUri, contact, null);
    }

    /**
     * Null or empty text adds no EXTRA_TEXT, so onCreate then reads initialText as null.
     */
    public static Intent createIntentWithText(Context context, SipUri sipUri, Contact contact, String text)
    {
        Intent intent = new Intent(context, MessagesFragmentActivity.class);
        // NEW_TASK lets callers without an activity context start this screen; CLEAR_TOP closes
        // any activities above an existing instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_URI", sipUri);
        intent.putExtra("EXTRA_CONTACT", contact);
        if (!TextUtils.isEmpty(text))
        {
            intent.putExtra("EXTRA_TEXT", text);
        }

        return intent;
    }

    @Override
    public void setUpLayout()
    {
        setContentView(R.layout.conversation_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        headerView = (ConversationActionBarView) findViewById(R.id.toolbar_header_view);
        // Tapping the header opens contact details only when a contact was resolved; for a bare
        // address the tap does nothing.
        headerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (contact != null)
                {
                    MessagesFragmentActivity.this.startActivity(ContactInfoActivity.createIntent(MessagesFragmentActivity.this, contact));
                }
            }
        });
    }

    @Override
    public Fragment getFragment()
    {
        // Carries the values resolved in onCreate; contact and initialText may both be null here.
        Fragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_URI", uri);
        args.putParcelable("EXTRA_CONTACT", contact);
        args.putString("EXTRA_TEXT", initialText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The labeled block lets an unknown MIME type jump past the cursor query straight to the
        // extra-based lookups below.
        readIntentData:
        if (!TextUtils.isEmpty(getIntent().getType()))
        {
            String type = getIntent().getType();
            boolean out;
            // The two accepted MIME types differ only in direction: the .out type builds the Phone
            // with out set to true.
            switch (type)
            {
                case "vnd.android.cursor.item/vnd.com.callmama.rcs.message.out":
                    out = true;
                    break;
                case "vnd.android.cursor.item/vnd.com.callmama.rcs.message":
                    out = false;
                    break;
                default:
                    break readIntentData;
            }
            // Column 0 of the first row is the contact id, and columns 1, 2, 4 and 5 go unchanged
            // to the Phone constructor; an empty result leaves uri null, so the extras are tried
            // next.
            Cursor cursor = getContentResolver().query(getIntent().getData(), ContactDataBuilder.dataColumns, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    contact = ((ContactRepository) StringUtils.contactSource).findById(cursor.getLong(0));
                    uri = new Phone(cursor.getString(2), cursor.getString(1), cursor.getInt(4), cursor.getString(5), out);
                }
                cursor.close();
            }
        }

        // Address sources in priority order: the content row above, then a parcelable EXTRA_URI,
        // then a JSON EXTRA_URI_STRING.
        if (uri == null)
        {
            uri = getIntent().getParcelableExtra("EXTRA_URI");
        }

        if (uri == null)
        {
            String sipUriJson = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(sipUriJson))
            {
                uri = (SipUri) MyFirebaseMessagingService.PushHelpers.parseJson(sipUriJson, SipUri.class);
            }
        }

        // With no address from any source, the activity closes straight after the base setup.
        if (uri == null)
        {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open Messages without address", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The contact follows the same order: cursor row, then EXTRA_CONTACT, then a repository
        // search by formatted address. It may still end up null, and every later use checks for
        // that.
        if (contact == null)
        {
            contact = getIntent().getParcelableExtra("EXTRA_CONTACT");
        }

        if (contact == null)
        {
            // Unlike the cursor branch, this lookup first checks that the contact source exists.
            final ContactSource contactSource = StringUtils.contactSource;
            if (contactSource != null)
            {
                contact = ((ContactRepository) contactSource).findByUri(uri.toFormattedUri());
            }
        }

        if (initialText == null)
        {
            initialText = getIntent().getStringExtra("EXTRA_TEXT");
        }

        // uri, contact and initialText are all settled before the base onCreate runs, and
        // headerView is used only after it.
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden on entry and resizes the layout when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // header shows the contact if known, otherwise the bare address
        if (contact != null)
        {
            AppImageLoader.getInstance().displayPhotoWithSize(contact.getPhotoUri(), headerView.avatarView, contact.displayName, 0);
            headerView.titleView.setText(contact.displayName);
        }
        else
        {
            AppImageLoader.getInstance().displayPhotoOrGroup(null, headerView.avatarView, uri.displayName, true);
            // When the header's context is a BaseActivity, its getConversationTitle supplies the
            // title; for this class that is the address display name or user part.
            if (headerView.getContext() instanceof BaseActivity)
            {
                headerView.titleView.setText(((BaseActivity) headerView.getContext()).getConversationTitle());
            }
        }

        presenceHandler = new PresenceHandler();
        // Restores a typing indicator that started before the screen opened: a non-empty stored
        // typing state for the address's user part shows it at once.
        if (!TextUtils.isEmpty(((SipManager) VippieApplication.getSipManager()).messagesManager.typingStates.get(uri.getUser())))
        {
            headerView.showTyping();
        }
    }

    @Override
    public void onDestroy()
    {
        // presenceReceiver is non-null only if onResume subscribed, so this undoes exactly that
        // subscription with the same address.
        if (presenceReceiver != null)
        {
            ((SipPresenceManager) ((SipManager) VippieApplication.getSipManager()).presenceManager)
                    .unsubscribe(this, presenceReceiver.uri, presenceReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((SipManager) VippieApplication.getSipManager()).messagesManager.listeners.remove(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((SipManager) VippieApplication.getSipManager()).messagesManager.listeners.add(this);

        // The null check subscribes once per instance even though onResume runs on every return.
        // Addresses with presence disabled never subscribe, and an unknown contact is passed as id
        // -1.
        if (!uri.presenceDisabled && presenceReceiver == null)
        {
            SipFormattedUri formattedUri = uri.toFormattedUri();
            presenceReceiver = new PresenceReceiver(formattedUri);
            ((SipPresenceManager) ((SipManager) VippieApplication.getSipManager()).presenceManager)
                    .subscribe(this, formattedUri, contact != null ? contact.id : -1L, presenceReceiver);
        }
    }

    /**
     * Title order: the contact name, else the address display name, else its user part when that
     * name is empty.
     */
    @Override
    public String getConversationTitle()
    {
        if (contact != null)
        {
            return contact.displayName;
        }
        else
        {
            if (TextUtils.isEmpty(uri.displayName))
            {
                return uri.getUser();
            }
            else
            {
                return uri.displayName;
            }
        }
    }

    /**
     * Takes the text between the typing_state tags; 14 is the length of the opening tag, so
     * "<typing_state>start</typing_state>" yields "start". A missing tag makes indexOf return -1,
     * and the substring exception is caught and logged. The header changes only when the sender
     * has a display name and matches this conversation by display name or user part.
     */
    @Override
    public void onUriReady(SipUri toUri, String xml)
    {
        try
        {
            int start = xml.indexOf("<typing_state>") + 14;
            int end = xml.indexOf("</typing_state>");
            String presence = xml.substring(start, end);
            if (toUri.displayName != null)
            {
                SipUri remote = uri.toFormattedUri();
                if (toUri.displayName.equals(remote.displayName) || toUri.getUser().equals(remote.getUser()))
                {
                    if ("start".equals(presence))
                    {
                        headerView.showTyping();
                    }
                    else
                    {
                        ActionBarView actionBar = headerView;
                        actionBar.typingView.setVisibility(View.GONE);
                        actionBar.presenceView.setVisibility(View.VISIBLE);
                        actionBar.typingAnimation.stop();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("MessagesFragmentAc", "", e);
        }
    }

    public PresenceHandler presenceHandler = new PresenceHandler();

    /**
     * Applies presence text on the looper it was created on; only what 1 carries text, and any
     * other code is ignored.
     */
    public class PresenceHandler extends Handler
    {
        public PresenceHandler()
        {
        }

        @Override
        public void handleMessage(Message msg)
        {

            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                {
                    String presence = (String) msg.obj;
                    headerView.setPresenceText(presence);
                }
            }
        }
    }

    /**
     * Queues the text instead of setting it directly, so the header update runs on the handler's
     * thread whichever thread calls this.
     */
    public final void showPresenceText(String ctext)
    {
        Message msg = presenceHandler.obtainMessage(1, ctext);
        presenceHandler.sendMessage(msg);
    }

    /**
     * Keeps the formatted address it was subscribed with, so onDestroy can unsubscribe that same
     * address.
     */
    public class PresenceReceiver extends BroadcastReceiver
    {
        public SipUri uri;

        public PresenceReceiver(SipUri uri)
        {
            this.uri = uri;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            handlePresenceIntent(MessagesFragmentActivity.this, intent);
        }
    }

    public PresenceReceiver presenceReceiver;
}

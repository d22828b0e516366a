/*
 * Shows a one-to-one conversation for the current SIP address, split into a free or a paid thread
 * by the address's paid flag, which picks the pay column in every event query. The conversation
 * comes from cursor loaders: loader 0 lists the events, loaders 3 and 4 search forward and
 * backward, and their result restarts loader 2, which jumps the list to a position. Loader 1
 * smooth-scrolls to a position in the same way. The contact is resolved in onCreateView and drives
 * direct mode, call start, the menu and new event threads. For paid threads, onResume registers
 * for SMS rate results and onPause unregisters.
 */
package app.chat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.voip.log.AppLog;
import util.StringUtils;
import app.contact.info.ContactRepository;
import app.contact.info.actions.ContactImporter;
import app.events.ThreadsContract;
import app.chat.attachment.EntryItem;
import app.attachment.events.EventFactoryRegistry;
import app.core.features.AppComponent;
import app.balance.CurrencyFormat;
import app.core.features.policies.PoliciesTable;
import app.rates.RateChecker;
import app.contact.service.ServiceExecutor;
import app.contact.service.ServiceMarker;
import app.contact.service.SipService;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import app.sip.core.PhoneNumbers;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.Policy;

public class MessagesFragment extends BaseMessagesFragment  implements RateChecker.Listener {
    /**
     * Loaders 1 and 2 read both counts from one row, and their sum minus one becomes the list
     * position: 5 events on 2 distinct dates give 5 + 2 - 1 = 6.
     */
    public static final String[] countProjection = new String[] { "count(events._id)", "count(DISTINCT date)" };
    public static final String[] timestampProjection = new String[] { "timestamp" };
    public Contact contact;
    public ContactImporter attachmentPicker;
    public TextView smsCostView;
    public RateChecker costListener;
    /**
     * Starts at 3 and is overwritten by isSyncEnabled with the type of the matching thread row;
     * getAccountId returns it.
     */
    public int threadType = 3;

    @Override
    public int getLayout() {
        return R.layout.messages;
    }

    @Override
    public boolean isSyncEnabled() {
        // Reports sync only if the "EnableToSync" preference (default true) is on and a thread row
        // exists for this number and type ("1" for paid, "3" otherwise) whose sync has not
        // finished. A found row also updates threadType as a side effect.
        if (getActivity() != null && getActivity().getSharedPreferences("PastSynchronizationPreference", 0).getBoolean("EnableToSync", true)){
            ContentResolver contentResolver = getContext().getContentResolver();
            Cursor cursor = contentResolver.query(ThreadsContract.THREADS_URI, ThreadsContract.THREADS_PROJECTION,
                    "th_number=? AND th_type=?",
                    new String[]{ sipUri.getUser(), sipUri.paid ? "1" : "3" },null);
            if (cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    // ThreadData is built before the cursor is closed because it reads from the
                    // current row.
                    ThreadData threadData = new ThreadData(cursor, 0);
                    cursor.close();
                    threadType = threadData.type;
                    boolean isEnable = !threadData.isSyncFinished;
                    return isEnable;
                }
                cursor.close();
            }
            return false;
        }
        return false;
    }

    @Override
    public int getEntryType() {
        return 3;
    }

    @Override
    public boolean isDirectMode() {
        // Direct mode needs a contact with details whose direct flag is set; an unknown contact is
        // never direct.
        return contact != null && contact.getDetails() != null && contact.getDetails().direct;
    }

    @Override
    public Uri getBackgroundUri() {
        // The background comes from the stored policy for this address's user with second argument
        // 0.
        Policy policy = (new PoliciesTable()).getPolicy(sipUri.getAddress().getUser(), 0);
        return policy.toUri(policy.backgroundImage);
    }

    @Override
    public IEntryTypeProvider getEntryTypeProvider() {
        return new EntryTypeProvider();
    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);

        // Only paid threads show the SMS cost view. onRateInfo writes into it, and onResume
        // registers for rates only when paid, so the view is always bound by then.
        if (sipUri.paid) {
            bottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vippie_dark_gray));
            smsCostView = (TextView) view.findViewById(R.id.sms_cost);
            smsCostView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startVideoCall() {
        CallActivity.startCall(getActivity(), sipUri.getAddress(), contact, true);
    }

    public void startCall(boolean addVideo) {
        CallActivity.startCall(getActivity(), sipUri.getAddress(), contact, addVideo);
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    @Override
    public int getAccountId() {
        return threadType;
    }

    @Override
    public EventData createAudioEvent(String fileUri, int state) {
        // The audio event's thread is built from the contact when one is known; otherwise it is
        // built from the event's own number.
        EventData audio = AudioAttachmentEventData.create(sipUri.getAddress(), fileUri);
        if (contact != null)
            audio.thread = ThreadData.createFromContact(audio, contact);
        else
            audio.thread = new ThreadData(audio, audio.number);
        return audio;
    }

    @Override
    public void onRateInfo(RateChecker.RateInfo rateInfo, String destination) {
        // Called by the rate checker after checkRate in onResume; shows the SMS rate formatted
        // with its currency symbol.
        smsCostView.setText(getString(R.string.messages_sms_cost, CurrencyFormat.formatWithSymbol(rateInfo.smsRate)));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Bundle bundleExtra;

        // Loader ids: 0 loads the conversation, 1 smooth-scrolls and 2 jumps to a counted
        // position, 3 searches forward and 4 searches backward from searchTimestamp.
        switch (loader.getId()) {
            case 0:
                super.onLoadFinished(loader, cursor);
                // all incoming messages are marked as read when viewed
                ContentResolver contentResolver = getActivity().getContentResolver();
                Cursor cur = contentResolver.query(
                        EventsContract.MessageColumns.MESSAGES_URI,
                        EventsContract.EventColumns.EVENTS_PROJECTION,
                        "number=? AND direction=1 AND new=1", new String[] { sipUri.getNumber() }, null);
                // The update runs only when at least one such message exists, so a conversation
                // with nothing unread makes no write.
                if (cur != null && cur.moveToFirst()) {
                    AppLog.Logger.debug("markMessageAsRead count:"+ cur.getCount());

                    boolean convertToRead = ((AppSettings) VippieApplication.getSettingsStore())
                            .shouldMarkStateRead();
                    ContentValues values = new ContentValues();
                    if (convertToRead) {
                        values.put("new", 0);
                        values.put("state", 1);
                        values.put("dirty", 1);
                    } else {
                        values.put("new", 0);
                        values.put("dirty", 1);
                    }
                    getActivity().getContentResolver().update(EventsContract.MessageColumns.MESSAGES_URI, values,
                                "number=? AND direction=1 AND new=1",
                                new String[] { sipUri.getNumber() });
                }
                if (cur != null) {
                    cur.close();
                }
                break;
            case 2:
                // The count row gives how many events, plus distinct dates, lie at or before the
                // target timestamp. For example, 10 events and 3 dates select position 12.
                if (cursor.moveToFirst()) { // there should be only one row with count
                    getListView().setSelection(cursor.getInt(0) + cursor.getInt(1) - 1);
                }
                // Stopping the loader keeps a later data change from repeating the scroll.
                loader.stopLoading();
                break;
            case 1:
                if (cursor.moveToFirst()) { // there should be only one row with count
                    getListView().smoothScrollToPosition(cursor.getInt(0) + cursor.getInt(1) -1);
                }
                loader.stopLoading();
                break;
            case 3:
                // The search cursor is sorted by ascending timestamp, so the first row is the
                // nearest match after the current one; loader 2 is then restarted to jump there.
                if (cursor.moveToFirst()) {
                    searchTimestamp = cursor.getLong(0);
                    bundleExtra = new Bundle();
                    bundleExtra.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", searchTimestamp);
                    getLoaderManager().restartLoader(2, bundleExtra, this);
                } else {
                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }
                loader.stopLoading();
                break;
            case 4:
                // Backward search takes the last row, the nearest match before the current
                // timestamp in ascending order. When there is no match, a toast is shown and the
                // list stays where it is.
                if (cursor.moveToLast()) {
                    searchTimestamp = cursor.getLong(0);
                    bundleExtra = new Bundle();
                    bundleExtra.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", searchTimestamp);
                    getLoaderManager().restartLoader(2, bundleExtra, this);
                } else {
                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }
                loader.stopLoading();
                break;
        }
    }

    @Override
    public void onEmptyClick() {
        // Attachments are offered only in free threads; a paid thread shows a message naming the
        // app instead.
        if (!sipUri.paid) {
            hideKeyboard();
            toggleActionPicker();
        } else {
            Toast.makeText(getActivity(), String.format(getString(R.string.message_not_vippie), getString(org.webrtc.R.string.app_name)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void sendTextMessage(String text) {
        SipUri sipUri = this.sipUri;

        if (sipUri.paid) {
            sipUri.paid = true;
        }

        // The reply target is attached before saving, and the reply state is cleared only after
        // the message is saved.
        EventData message = MessageEventData.create(this.sipUri.getAddress(), text, this.contact);
        message.setReplyTo(replyEvent);
        if (contact != null && contact.getDetails() != null && contact.getDetails().direct) {
            // In direct mode the saved message starts with state -2 instead of the state
            // MessageEventData.create gave it.
            message.state = -2;
        }
        message.save(getActivity());
        clearReplyState();
    }

    @Override
    public void onComposeFocusChanged(final boolean hasFocus) {
        // Typing notifications are sent only for free threads. Gaining focus sends a "start"
        // typing XML body and losing it sends "stop", both queued on the executor with content
        // type info/typing+xml.
        if (sipUri.paid) {
            return;
        }
        ServiceMarker executor = StringUtils.getExecutor();
        ((ServiceExecutor) executor).enqueue(new Runnable() {

            @Override
            public void run() {
                if (hasFocus) {
                    SipService.registerAccount(
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>\r\n",
                            sipUri.getAddress(), "info/typing+xml", null);
                } else {
                    SipService.registerAccount(
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>\r\n",
                            sipUri.getAddress(), "info/typing+xml", null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // attachmentPicker is set only by the add-contact menu action (request code 11), and the
        // result is passed back to it here.
        if (attachmentPicker != null) {
            attachmentPicker.handleResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long timestamp;
        switch (id) {
            // Events for this number and pay flag, ordered by timestamp, feed the list.
            case 0:
                // query all events in current conversation
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI,
                        EventsContract.EventColumns.EVENTS_PROJECTION,
                        "number=? AND pay=?",
                        new String[] { sipUri.getNumber(), String.valueOf(sipUri.paid ? 1 : 0) }, "timestamp");
            case 2:
                // Loaders 1 and 2 count events at or before the passed timestamp, defaulting to -1
                // when the extra is absent.
                timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI, countProjection,
                        "timestamp<= ? AND number=? AND pay=?",
                        new String[] { String.valueOf(timestamp), sipUri.getNumber(), String.valueOf(sipUri.paid ? 1 : 0) }, "timestamp");
            case 1:
                timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI, countProjection,
                        "timestamp<= ? AND number=? AND pay=?",
                        new String[] { String.valueOf(timestamp), sipUri.getNumber(), String.valueOf(sipUri.paid ? 1 : 0) }, "timestamp");
            case 4:
                timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
                String query = args.getString("EXTRA_SEARCH_TEXT");
                // Matches the search text as a substring in a column that depends on subtype:
                // data1 for subtypes 0 and 7, data5 for 2, 3 and 6, data2 for 5. Every LIKE gets
                // the same "%text%" argument, and only events strictly older than the search
                // timestamp count.
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI, timestampProjection,
                        "timestamp< ? AND number=? AND pay=? AND "
                                + "((data1 like ? AND subtype==0 ) OR "
                                + "(data5 like ? AND subtype==6 ) OR "
                                + "(data1 like ? AND subtype==7 ) OR "
                                + "(data5 like ? AND subtype==2 ) OR "
                                + "(data5 like ? AND subtype==3 ) OR "
                                + "(data2 like ? AND subtype==5 )" +
                                ")",
                        new String[] { String.valueOf(timestamp), sipUri.getNumber(), String.valueOf(sipUri.paid ? 1 : 0),
                                "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%" }, "timestamp");
            case 3:
                timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
                query = args.getString("EXTRA_SEARCH_TEXT");
                // Same match as loader 4 but only for events strictly newer than the search
                // timestamp.
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI, timestampProjection,
                        "timestamp> ? AND number=? AND pay=? AND "
                                + "((data1 like ? AND subtype==0 ) OR "
                                + "(data5 like ? AND subtype==6 ) OR "
                                + "(data1 like ? AND subtype==7 ) OR "
                                + "(data5 like ? AND subtype==2 ) OR "
                                + "(data5 like ? AND subtype==3 ) OR "
                                + "(data2 like ? AND subtype==5 )" +
                                ")",
                        new String[] { String.valueOf(timestamp), sipUri.getNumber(), String.valueOf(sipUri.paid ? 1 : 0),
                                "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%"}, "timestamp");
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);
        // Without both contacts permissions, neither add nor edit is shown. Otherwise exactly one
        // remains: add when no contact is known, edit when one is.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            menu.removeItem(menu.findItem(R.id.action_messages_add).getItemId());
            menu.removeItem(menu.findItem(R.id.action_messages_edit).getItemId());
        } else {
            if (contact == null) {
                menu.removeItem(menu.findItem(R.id.action_messages_edit).getItemId());
            } else {
                menu.removeItem(menu.findItem(R.id.action_messages_add).getItemId());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The contact comes from fragment arguments when present, otherwise from the activity
        // intent extra.
        Intent intent = getActivity().getIntent();
        if (getArguments() != null) {
            this.contact = getArguments().getParcelable("EXTRA_CONTACT");
        } else {
            this.contact = intent.getParcelableExtra("EXTRA_CONTACT");
        }

        if (contact == null) {
            String uri;
            // A paid phone number is normalized with its own detected region, or with the user's
            // country code when no region is found, before the contact lookup; any other user part
            // is looked up as is.
            if (sipUri.paid && PhoneNumbers.isPhoneNumber(sipUri.getUser())) {
                String region = PhoneNumbers.getRegion(sipUri.getUser());
                if (!TextUtils.isEmpty(region)) {
                    uri = PhoneNumbers.normalize(sipUri.getUser(), region);
                } else {
                    String countryCode = ((AppSettings) VippieApplication.getSettingsStore()).getCountryCode();
                    uri = PhoneNumbers.normalize(sipUri.getUser(), countryCode);
                }
            } else {
                uri = sipUri.getUser();
            }
            contact = ((ContactRepository) StringUtils.contactSource).findContact(uri, false);
        }

        handleShareIntent(getActivity().getIntent());

        Intent messageIntent = getActivity().getIntent();
        if (messageIntent != null) {
            boolean fromShare = messageIntent.getBooleanExtra("EXTRA_ATTACHMENT", false);
            if (fromShare) {
                // The refresh is posted to the messages layout so it runs after the layout's
                // pending work when opened from a share with an attachment.
                messagesLayout.post(new RefreshRunnable(this));
            }
        }

        Intent activityIntent = getActivity().getIntent();
        if (activityIntent != null) {
            String messageText = activityIntent.getStringExtra("EXTRA_TEXT");
            if (!TextUtils.isEmpty(messageText)) {
                // Text passed in the launching intent prefills the input field only when
                // non-empty.
                messageInput.setText(messageText);
            }
        }

        return view;
    }

    /**
     * Maps event types to list entry items, built once per process from the chat factory registry
     * in its iteration order, and keeps the same keys as a list for index lookups.
     */
    public static class EntryTypeProvider implements IEntryTypeProvider {
        public static final LinkedHashMap<Integer, EntryItem> entries = new LinkedHashMap<>();
        public static final List<Integer> entryIds;
        static {
            for (Map.Entry<Integer, IEventFactory> entry : EventFactoryRegistry.chatFactories.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().getEntry());
            }
            entryIds = new ArrayList<>(entries.keySet());
        }

        @Override
        public Collection<EntryItem> getEntries() {
            return entries.values();
        }

        @Override
        public int getViewTypeCount() {
            // Each event type gets two view types.
            return entries.size() * 2;
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.IN_THREAD;
        }

        @Override
        public int getIndex(Integer entryType, Integer eventType, Cursor cursor) {
            // Each event type owns two consecutive view types at twice its registry position, and
            // the value in cursor column 12 picks one of the two. Position 3 with value 1 gives 7,
            // so column 12 must be 0 or 1 for types to stay distinct.
            int typeOffset = 2*entryIds.indexOf(eventType);
            return cursor.getInt(12) + typeOffset;
        }

        @Override
        public EntryItem getEntry(Integer entryType, Integer eventType) {
            return entries.get(eventType);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_messages_search:
                // Any extra fragment is removed before the search action mode starts.
                popExtraFragment();
                ((AppCompatActivity) getActivity()).startSupportActionMode(searchCallback);
                break;
            case R.id.action_messages_add:
                ContactImporter importer = new ContactImporter(null);
                importer.phone = sipUri.getNumber();
                importer.name = null;
                // The importer is kept so that onActivityResult can hand request code 11 back to
                // it.
                startActivityForResult(importer.createAddIntent(), 11);
                attachmentPicker = importer;
                break;
            case R.id.action_messages_edit:
                Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                // contact is non-null here because the edit item is removed from the menu when no
                // contact is known.
                intent.putExtra("EXTRA_CONTACT_ID", contact.id);
                startActivity(intent);
                break;
            case R.id.action_messages_audio_call:
                startCall(false);
                break;
            case R.id.action_messages_video_call:
                startCall(true);
                break;
            case R.id.action_messages_delete:
                // Deletion flags rows as deleted and to sync instead of removing them. Since
                // getEntryType returns 3 in this class, the rows matched are messages with this
                // number and pay flag.
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("sync", 1);
                if (getEntryType() == 3) {
                    int pay = sipUri.paid ? 1 : 0;
                    getActivity().getContentResolver().update(EventsContract.MessageColumns.MESSAGES_URI, values,
                            "number=? AND pay =?",
                            new String[]{sipUri.getNumber(), Integer.toString(pay)});
                }
                else if (getEntryType() == 4)
                {
                    getActivity().getContentResolver().update(EventsContract.GroupChatColumns.GROUP_CHAT_URI, values,
                            "number=?",
                            new String[]{sipUri.getNumber()});
                }
                break;
            case R.id.action_messages_attachment:
                onEmptyClick();
                break;
        }
        // The superclass handles every item as well, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (costListener != null) {
            // Pairs with the registration in onResume so a paused fragment receives no rate
            // results.
            costListener.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rate lookup is only for paid conversations. It queries "int" followed by the
        // dialable number and registers this fragment for the result.
        if (sipUri.paid) {
            SettingsMarker settingsStore = VippieApplication.getSettingsStore();
            costListener = AppComponent.getInstance().rateChecker;
            if (costListener != null) {
                costListener.addListener(this);
                // The rate lookup sends the stored username and password and a destination of
                // "int" plus the dialable number; the answer arrives in onRateInfo.
                costListener.checkRate(getActivity(), ((AppSettings) settingsStore).getUsername(), ((AppSettings) settingsStore).getPassword(), "int" + PhoneNumbers.toDialable(sipUri.getNumber()));
            }
        }
    }


}

/*
 * Runs one chat screen: a cursor-backed list of message events above a compose panel that sends
 * text, links, voice notes, photos, videos, locations, contacts and documents. Subclasses supply
 * the entry types, background, account, contact and text sender, while this class wires the list
 * and compose widgets, opens the pickers and turns each picker's activity result into a saved
 * event. Two pieces of shared state run through the sends and the sync: replyEvent, which each
 * send attaches and then clears, and syncEnabled, which decides whether scrolling to the top pulls
 * older history. Setup and teardown come in pairs: the preference listener in onCreate/onDestroy,
 * the sync broadcast receiver in onResume/onPause, the event bus in onStart/onStop, and the
 * loaders started in onActivityCreated.
 */
package app.chat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.camera.CropImageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import app.core.ActivityUtils;
import app.core.BaseFragment2;
import app.account.AccountAuthenticator;
import app.chat.picker.MessageActionPickerFragment;
import app.events.adapter.EntryListAdapter;
import app.attachment.events.EventFactoryRegistry;
import app.chat.attachment.EntryItem;
import app.store.ProgressListener;
import app.store.Releasable;
import app.attachment.processors.AttachmentProcessor;
import app.events.send.text.EventTextSender;
import events.sync2.EventsSyncService;
import events.sync2.ThreadsEventsSyncAdapter;
import app.places.LocationJson;
import app.core.features.policies.PoliciesTable;
import app.attachment.AudioRecorder;
import app.core.messages.NewContactsRepository;
import app.settings.callbacks.AppSettings;
import app.sip.core.SipAudioManager;
import app.ui.presence.FocusRunnable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.Progress;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.DefocusableEditText;

/**
 * Contains the messages list and the compose panel
 */
public abstract class BaseMessagesFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        EasyPermissions.PermissionCallbacks, AudioRecorder.RecorderCallback {

    private static final String TAG = "BaseMessagesFragment";

    /**
     * Static, so the photo target outlives the camera round trip and is shared by every instance;
     * startCameraCapture and handleShareIntent write it, and the result with request code 2 reads
     * it back without looking at the returned intent.
     */
    public static Uri captureUri;

    /**
     * Created in onCreateView; the processors it exposes live in a static map filled once per
     * class load, so a new instance per view does not rebuild them.
     */
    public EventFactoryMap factoryRegistry;

    /**
     * The chat peer, read in onCreateView before bindViews runs, because bindViews reads its
     * isGroup flag; every outgoing event, call and history sync is addressed with it.
     */
    public SipUri sipUri;

    public ImageButton sendButton;
    public ImageButton voiceRecordButton;
    public EditText messageInput;
    public HorizontalEmotIconsPicker emotIconsPicker;
    public ImageButton picoCandyButton;

    public MessageActionPickerFragment actionPickerFragment;

    public View messagesLayout;
    public View bottomBar;
    public EntryListAdapter messageAdapter;
    /**
     * Event the user is replying to, or null for a plain message; each send path attaches it with
     * setReplyTo and then clears it through clearReplyState.
     */
    public EventData replyEvent;
    /**
     * Turns the send button on or off from the text of the edit texts it holds; bindViews
     * registers messageInput only.
     */
    public ChatFormValidator sendButtonController;
    public View placeholderView;

    /**
     * Anchor for search next/previous; -1 means none, so the jump starts from the visible rows,
     * and every edit of the query resets it to -1.
     */
    public long searchTimestamp = -1L;
    /**
     * Last focus state passed to onComposeFocusChanged; the focus listener compares against it so
     * each real gain or loss is reported once.
     */
    public boolean composeFocused;
    /**
     * True while the emoticon picker is open; the picker button reads it to choose between opening
     * and closing, and focusComposeInput resets it to false.
     */
    public boolean emoticonsShown;

    public LinearLayout recordProgressContainer;
    public TextView recordTimeText;
    public ProgressBar recordProgressBar;

    /**
     * Replaced in onCreateView with a recorder writing to a new file; onPause, the record button
     * and updateRecordingTime read its state, where 1 and 2 count as recording.
     */
    public AudioRecorder voiceRecorder = null;

    public FrameLayout replayContainer;

    /**
     * Main-thread handler for the one-second recording timer and the delayed sync re-enable;
     * onCreateView assigns a new one, so only callbacks posted after that can be removed through
     * this field.
     */
    public Handler handler = new Handler();

    public Uri videoCaptureUri;
    public SharedPreferences syncPreferences;
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    public RelativeLayout infoBar;
    public RelativeLayout httpInfoBar;
    public TextView httpInfoText;
    /**
     * Whether a scroll may start a history sync; set from isSyncEnabled when the activity is
     * created and on any change to the sync preference file, and cleared by the scroll listener as
     * soon as a sync starts.
     */
    public boolean syncEnabled;

    /**
     * Search highlight shared with the adapter: the search callback mutates its label to the query
     * and back to null, and tells the adapter to redraw after each change.
     */
    public SpanBounds highlightState;

    /*****************************************************
     * LIFECYCLE
     ****************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener below fires for every key in this preference file, so writing EnableToSync
        // from the scroll listener or enableSyncRunnable recomputes syncEnabled through the
        // subclass. It is kept in a field because SharedPreferences holds its listeners weakly,
        // and it is unregistered in onDestroy.
        setHasOptionsMenu(true);
        syncPreferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                syncEnabled = isSyncEnabled();
            }
        };
        syncPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the previous cursor without closing it, so it is closed here; the
        // first load returns null and skips the close.
        Cursor oldCursor = messageAdapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        // A jump asked for by the launching intent is served once: when a load finishes, loader 1
        // restarts with the timestamp and jumpTimestamp returns to -1, so the restarted load does
        // not restart again. Example: a jump timestamp of 5000 causes exactly one restart carrying
        // EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP 5000.
        if (jumpTimestamp > -1L) {
            Bundle args = new Bundle();
            args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", jumpTimestamp);
            getLoaderManager().restartLoader(1, args, this);
            jumpTimestamp = -1L;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Invalidate the old cursor
        messageAdapter.changeCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Restores a draft saved under "saved_msg"; a missing or empty draft leaves the field as
        // bindViews left it.
        if (bundle != null) {
            String savedMsg = bundle.getString("saved_msg");
            if (!TextUtils.isEmpty(savedMsg)) {
                messageInput.setText(savedMsg);
            }
        }

        registerForContextMenu(getListView());
        getListView().setOnTouchListener(new FocusTouchListener(this));
        // Scrolling is wrapped so image loading pauses during scroll and fling, the history-sync
        // check runs on each scroll event, and ScrollListener still receives the events.
        getListView().setOnScrollListener(new SyncScrollListener(AppImageLoader.getInstance(), true, true, new ScrollListener(this)));

        // Modal multiple choice lets a long press start the contextual selection handled by
        // MultiSelectCallback; getSelectedEvents reads the checked positions it produces.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setSelector(R.drawable.messages_row_bg_selector);
        getListView().setMultiChoiceModeListener(new MultiSelectCallback(this));

        super.onActivityCreated(bundle);
        // Loader 0 loads the conversation; jumpTimestamp is taken from the intent here, -1 when
        // the extra is absent, and onLoadFinished acts on it when a load finishes.
        getLoaderManager().initLoader(0, null, this);
        jumpTimestamp = getActivity().getIntent().getLongExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1L);

        syncEnabled = isSyncEnabled();
    }

    public abstract boolean isSyncEnabled();

    @Override
    public void onPause() {
        super.onPause();

        // State 1 is the recording state; leaving the screen finishes an active recording but does
        // not send it, since only the record button's release calls sendAttachment.
        final boolean recording = voiceRecorder.state == 1;

        if (recording) {
            voiceRecorder.finishRecording(getContext());
        }
        // Pairs with the registration at the end of onResume.
        getActivity().unregisterReceiver(syncStatusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The background is chosen in three steps: the subclass's URI, then the image of the
        // global settings policy, then the gradient. A URI whose file does not exist leaves the
        // current background untouched, and a failed decode falls back to the gradient.
        Uri newBackgrUri = getBackgroundUri();
        if (null == newBackgrUri) {
            // a chat without a background of its own takes the one chosen for all chats
            Policy global = new PoliciesTable().getPolicy("settings_global", 0);
            newBackgrUri = global.toUri(global.backgroundImage);
        }
        if (null == newBackgrUri) {
            // Load default background
            if (null != messagesLayout) {
                messagesLayout.setBackgroundResource(R.drawable.bg_gradient);
            }
        } else {
            // The URI's path is taken as a file path, so only URIs that map to a real file pass
            // the exists check.
            File f = new File(newBackgrUri.getPath());

            if (f.exists()) {
                try {
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), newBackgrUri);
                    BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
                    if (null != messagesLayout) {
                        messagesLayout.setBackgroundDrawable(d);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "setupBackgBackground ", e);
                    if (null != messagesLayout) {
                        messagesLayout.setBackgroundResource(R.drawable.bg_gradient);
                    }
                }
            }
        }

        // Three account flags drive the info bar: it stays visible while neither the first-time
        // nor the manual sync has finished. Any value other than the string "true", including
        // null, counts as false.
        Account account = AccountAuthenticator.getAccount(getActivity());
        final AccountManager accountManager = AccountManager.get(getActivity());
        boolean syncDone = "true".equals(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"));
        boolean manualSyncDone = "true".equals(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED"));
        boolean syncFailed = "true".equals(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_FAILED"));

        if (!syncDone && !manualSyncDone) {
            infoBar.setVisibility(View.VISIBLE);
        } else {
            infoBar.setVisibility(View.GONE);
        }
        // The failure dialog appears only while the first-time sync is unfinished and the failure
        // flag is "true".
        if (!syncDone) {
            if (syncFailed) {
                showSyncFailedDialog(accountManager, account);
            }
        }

        // Registered on every resume and unregistered on every pause, so sync broadcasts are
        // handled only while the screen is in the foreground.
        getActivity().registerReceiver(syncStatusReceiver, new IntentFilter("com.callmama.rcs.EVENTS_SYNC"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Limits event bus delivery to the started state, so onProgressChanged runs only between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so the user has to choose. Retry
     * schedules a sync through EventsSyncService and shows the info bar at once; cancel only
     * stores "false" under the custom sync key.
     */
    public final void showSyncFailedDialog(final AccountManager accountManager, final Account account) {
        Context context = getActivity();
        AlertDialog.Builder dialogB = new AlertDialog.Builder(context);
        dialogB.setMessage(R.string.history_sync_fail_message);
        dialogB.setPositiveButton(R.string.history_sync_failed_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EventsSyncService.scheduleSync(getActivity());
                dialogInterface.dismiss();
                infoBar.setVisibility(View.VISIBLE);
            }
        });
        dialogB.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_CUSTOM", "false");
            }
        });
        dialogB.setCancelable(false);
        dialogB.create().show();
    }

    /**
     * Reads the sync phase from the intent extra. A finished phase hides the bar and, while the
     * first-time-sync flag is still empty or absent, shows the failure dialog; a started phase
     * shows the bar; any other value changes nothing.
     */
    public BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.callmama.rcs.EVENTS_SYNC_FINISHED".equals(intent.getStringExtra("com.callmama.rcs.EVENTS_SYNC"))) {
                infoBar.setVisibility(View.GONE);
                Account account = AccountAuthenticator.getAccount(getActivity());
                final AccountManager accountManager = AccountManager.get(getActivity());
                boolean syncFailed = TextUtils.isEmpty(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                if (syncFailed) {
                    showSyncFailedDialog(accountManager, account);
                }
            }
            if ("com.callmama.rcs.EVENTS_SYNC_STARTED".equals(intent.getStringExtra("com.callmama.rcs.EVENTS_SYNC"))) {
                infoBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // The scroll listener is detached first so no sync check runs against a list being torn
        // down; then each renderer in the map and the default renderer are destroyed.
        getListView().setOnScrollListener(null);
        EntryListAdapter adapter = messageAdapter;
        for (Releasable renderer : adapter.renderers.values()) {
            renderer.destroy();
        }
        adapter.defaultRenderer.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        syncPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    /*****************************************************
     * GUI INITIALIZATION
     ****************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment arguments win over the activity's intent; in either source the parcelable
        // EXTRA_URI is tried first and EXTRA_URI_STRING is the JSON fallback parsed into a SipUri.
        if (null != getArguments()) {
            sipUri = (SipUri) getArguments().getParcelable("EXTRA_URI");
            if (null == sipUri) {
                String uriString = getArguments().getString("EXTRA_URI_STRING");
                sipUri = (SipUri) MyFirebaseMessagingService.PushHelpers.parseJson(uriString, SipUri.class);
            }
        } else {
            sipUri = (SipUri) getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if (null == sipUri) {
                String uriString = getActivity().getIntent().getStringExtra("EXTRA_URI_STRING");
                sipUri = (SipUri) MyFirebaseMessagingService.PushHelpers.parseJson(uriString, SipUri.class);
            }
        }

        factoryRegistry = new EventFactoryMap();

        View v = inflater.inflate(getLayout(), container, false);

        // Asks the window to dismiss a non-secure keyguard while this screen is showing.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        handler = new Handler();

        Calendar time = Calendar.getInstance();
        // A new WAV path in the attachments folder, named from the current time, is picked each
        // time the view is created; the fragment registers itself as the recorder's callback.
        String tmpAudioFile = Uri.fromFile(new File(StorageUtils.getDirPath("attachments/") + time.getTime() + ".wav")).getPath();
        voiceRecorder = new AudioRecorder(tmpAudioFile);
        voiceRecorder.listener = this;

        bindViews(v);
        return v;
    }

    /**
     * Subclasses may swap the layout, but it must contain every id bindViews looks up, or the
     * casts and listener calls there fail.
     */
    public int getLayout() {
        return R.layout.messages;
    }

    public abstract IEntryTypeProvider getEntryTypeProvider();

    public abstract Uri getBackgroundUri();

    public abstract int getEntryType();

    public abstract boolean isDirectMode();

    @Override
    public String getTitle(Context context) {
        return "";
    }

    /**
     * Looks up the compose widgets, builds the list adapter and attaches all listeners; it runs
     * from onCreateView, so the activity and sipUri are already available.
     */
    public void bindViews(View v) {
        messagesLayout = v.findViewById(R.id.messages_layout);
        bottomBar = (RelativeLayout) v.findViewById(R.id.messages_bottom_bar);
        messageInput = (DefocusableEditText) v.findViewById(R.id.edt_message_content);

        replayContainer = (FrameLayout) v.findViewById(R.id.replay_component);
        replayContainer.setVisibility(View.GONE);

        sendButton = (ImageButton) v.findViewById(R.id.btn_message_send);
        sendButton.setOnClickListener(this);

        picoCandyButton = (ImageButton) v.findViewById(R.id.btn_messages_pico_candy);
        picoCandyButton.setOnClickListener(this);

        bottomBar = v.findViewById(R.id.main_panel);

        // The controller watches messageInput and validates once now, so the send button starts in
        // the state that matches the current text.
        sendButtonController = new ChatFormValidator(sendButton);
        messageInput.addTextChangedListener(sendButtonController.watcher);
        sendButtonController.editTexts.add(messageInput);
        sendButtonController.validate();

        // The highlight starts with no label and the yellow colour; the adapter keeps this same
        // object, so searches change highlighting by mutating it.
        highlightState = new SpanBounds(null, R.color.yellow);
        messageAdapter = new EntryListAdapter(getActivity(), getEntryTypeProvider(), highlightState);
        messageAdapter.itemClickListener = new EntryItem.ClickListener() {
        };
        setListAdapter(messageAdapter);

        // Focus callbacks can repeat, so composeFocused filters them and onComposeFocusChanged
        // only sees real changes. A gain also runs focusComposeInput(false), which marks the
        // emoticon picker as closed.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!composeFocused && hasFocus) {
                    composeFocused = true;
                    onComposeFocusChanged(true);
                    focusComposeInput(false);
                    onFocusCleared();
                } else if (composeFocused && !hasFocus) {
                    composeFocused = false;
                    onComposeFocusChanged(false);
                    onFocusCleared();
                }
            }
        });
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusComposeInput(false);
            }
        });
        // Send and Done keyboard actions reuse the send button's click, so both go through
        // onClick; other actions fall through to default handling.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        voiceRecordButton = (ImageButton) v.findViewById(R.id.btn_message_rec_voice);

        // Press-and-hold recording: a press checks permissions and starts the recorder, and a
        // release finishes it and decides from the horizontal slide whether to send.
        voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
            public float downX = 0;

            public boolean recordButtonPressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Kept so the release can measure how far the finger slid.
                        downX = event.getX();

                        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Without both permissions the request goes out with code 9, which
                        // onPermissionsGranted does not act on, so the user has to press again
                        // after granting.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // Set only when permissions were present, so a release that follows a
                            // permission prompt neither finishes nor sends anything.
                            recordButtonPressed = true;
                            startVoiceRecording(BaseMessagesFragment.this);
                        } else {
                            String rationale = "We require Microphone and Storage Permissions.";
                            EasyPermissions.requestPermissions(getActivity(), rationale, 9, perms);
                        }

                        return true;

                    case MotionEvent.ACTION_UP:

                        if (recordButtonPressed) {
                            recordButtonPressed = false;
                            float upX = event.getX();

                            // Sliding left by 500 pixels or more discards the clip. Example: press
                            // at x=600 and release at x=50 gives -550, not above -500, so nothing
                            // is sent; release at x=400 gives -200 and the clip is sent.
                            float distX = upX - downX;

                            // The panel is hidden and the recorder finished whether the clip is
                            // kept or not.
                            recordProgressContainer.setVisibility(View.GONE);
                            voiceRecorder.finishRecording(getContext());

                            if (distX > -500) {
                                // Finger was released near the record button
                                if (voiceRecorder.elapsedSeconds > 0) {
                                    // Do nothing if elapsedSeconds == 0
                                    sendAttachment(voiceRecorder.outputFile.getAbsolutePath(), 4);
                                }
                            }
                        }

                        return true;
                }
                return false;
            }
        });

        // Group chats keep the send button showing at all times; one-to-one chats show the record
        // button while the field is empty and the send button once text appears.
        if (sipUri.isGroup) {
            updateSendVoiceButtons(true);
        } else {
            updateSendVoiceButtons(false);
            // Switch between send and record buttons as the text changes
            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 0) {
                        // User erased message, need to restore send vs record mode
                        setSendMode(BaseMessagesFragment.this, false);
                    } else {
                        setSendMode(BaseMessagesFragment.this, true);
                    }
                }
            });
        }

        // Recording panel widgets; updateRecordingTime writes the time text and progress each
        // second.
        recordProgressContainer = (LinearLayout) v.findViewById(R.id.msg_compose_progress_container);
        recordTimeText = (TextView) v.findViewById(R.id.msg_compose_rec_time);
        recordProgressBar = (ProgressBar) v.findViewById(R.id.msg_compose_rec_progress_bar);
        // Placeholder progress until the first timer update replaces it.
        recordProgressBar.setProgress(40);

        emotIconsPicker = (HorizontalEmotIconsPicker) v.findViewById(R.id.emot_icons_picker);
        emotIconsPicker.setEmotIconPickedListener(this);

        infoBar = (RelativeLayout) v.findViewById(R.id.info_bar);
        httpInfoBar = (RelativeLayout) v.findViewById(R.id.http_info_bar);
        httpInfoText = (TextView) v.findViewById(R.id.http_info_text);
    }

    /**
     * true shows send and hides record, false the reverse, so exactly one of the two is visible.
     */
    public final void updateSendVoiceButtons(boolean update) {
        if (update) {
            sendButton.setVisibility(View.VISIBLE);
            voiceRecordButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.GONE);
            voiceRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /*****************************************************
     * CALLBACKS
     ****************************************************/
    @Override
    public void onClick(View view) {

        // A message matching the link pattern is built and saved here as a link event; any other
        // text goes to the subclass's sendTextMessage. In direct mode the link event is saved with
        // state -2, as in the other send paths.
        if (view == sendButton) {
            final String message = messageInput.getText().toString();
            Matcher matcher = NewContactsRepository.linkPattern.matcher(message);
            if (matcher.find()) {
                EventData event = LinkEventData.create(sipUri.toFormattedUri(), message);
                event.setType(getEntryType());
                event.setReplyTo(replyEvent);
                if (isDirectMode()) {
                    event.state = -2;
                }
                event.save(getActivity());
                // Only the link branch clears the reply here; for plain text that is left to
                // sendTextMessage.
                clearReplyState();
            } else {
                sendTextMessage(message);
            }

            // Clearing the field fires the text watchers, which put a one-to-one chat back on the
            // record button and make the controller re-check the send button.
            messageInput.setText("");

            // The sent tone plays only when the SIP stack exists and the conversation tones
            // setting is on. If no ringtone can be made from the raw resource, the default
            // notification sound is used; a null resource URI plays nothing.
            SipAudioManager audioManager = ((SipManager) VippieApplication.getSipManager()).sipStack;
            if (audioManager != null && AppSettings.getInstance().prefs.entries.get("custom_notifications_conversation_tones")
                    .getBoolean()) {
                Uri resourceUri = audioManager.getResourceUri(R.raw.sent_sms);
                Ringtone r = null;
                if (resourceUri != null) {
                    r = RingtoneManager.getRingtone(audioManager.context, resourceUri);
                    if (r == null) {
                        r = RingtoneManager.getRingtone(audioManager.context, RingtoneManager.getDefaultUri(RingtoneManager
                                .TYPE_NOTIFICATION));
                    }
                }
                if (r != null) {
                    r.play();
                }
            }

            // Scrolls after a delay so the saved row can reach the list first.
            scrollToBottom();
        } else if (null == view) {
            // A null view counts as a tap on empty space and goes to onEmptyClick.
            onEmptyClick();
        } else if (view == picoCandyButton) {
            // Toggle each time
            if (!emoticonsShown) {
                // updateComposeVisibility resets emoticonsShown through focusComposeInput, so the
                // flag has to be set after it; in the other order it would end up false and the
                // next press would open the picker again instead of closing it.
                updateComposeVisibility(true, false);
                emoticonsShown = true;
                refreshLayout();
            } else {
                // Closing hides the picker, forces the keyboard up and moves focus back onto the
                // field.
                updateComposeVisibility(false, true);
            }
        }
    }

    /**
     * Receives each real focus change of the compose field, filtered by composeFocused.
     */
    public abstract void onComposeFocusChanged(boolean composeFocused);

    /** Closes the keyboard of the compose field. */
    public void hideKeyboard() {
        ActivityUtils.hideKeyboard(getActivity());
    }

    /** Lays the chat out again after a panel under it opened or closed. */
    public void refreshLayout() {
        View view = getView();
        if (view != null) {
            view.requestLayout();
        }
    }

    public void onEmptyClick() {

    }

    public void onFocusCleared() {
        // Do nothing
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog; a plain denial is left until the
        // next attempt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The dialog's texts are the library's own (rationale_ask_again, title_settings_dialog).
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 7 starts the photo capture and 8 the video capture once granted; any other code,
        // including the recording request 9, does nothing.
        switch (requestCode) {
            case 7:
                startCameraCapture();
                break;
            case 8:
                startVideoCapture();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled; cancelled ones skip every case and the superclass
        // call.
        if (resultCode == Activity.RESULT_OK) {

            // Holds the single captured file for the photo and video cases, which both pass it to
            // the multi-attachment screen.
            ArrayList<Uri> uris = new ArrayList<>();

            switch (requestCode) {

                case 0:
                    // Store attachment
                    String audioAttPath = data.getStringExtra("path");
                    // The returned path becomes an event through sendAttachment with type 4.
                    sendAttachment(audioAttPath, 4);
                    break;
                case 2:
                    // Photo capture result: the image sits in the file captureUri points to, so
                    // the returned intent is not read; the multi-attachment screen reports back
                    // with code 9.
                    uris.add(captureUri);

                    Intent intent = MultiAttachmentsActivity.createIntent(getActivity(),
                            uris, sipUri, getEntryType(), replyEvent, getContact());
                    startActivityForResult(intent, 9);

                    break;
                case 3:

                    // The media picker returns its selection under multi_uris; a null intent is
                    // skipped.
                    if (data != null) {

                        ArrayList<Uri> selectedFiles = data.getParcelableArrayListExtra("multi_uris");

                        startActivityForResult(MultiAttachmentsActivity.createIntent(getActivity(),
                                selectedFiles, sipUri, getEntryType(), replyEvent, getContact()), 9);
                    }
                    break;

                case 5:
                    // Video capture result: the URI comes from startVideoCapture, again without
                    // reading the returned intent.
                    uris.add(videoCaptureUri);

                    Intent mediapickIntent = MultiAttachmentsActivity.createIntent(getActivity(),
                            uris, sipUri, getEntryType(), replyEvent, getContact());
                    startActivityForResult(mediapickIntent, 9);

                    break;
                case 6:
                    // Crop result from handleShareIntent; the path of the returned data URI is
                    // passed on.
                    String videoAttPath = data.getData().getPath();
                    sendAttachment(videoAttPath, 2);
                    break;
                case 8:
                    // Map picker result: markers, zoom, place name, photo URL and address are
                    // packed into a JSON array and base64 encoded, and that text is what
                    // EventTextSender sends.
                    Bundle bundle = data.getExtras();
                    List markers = (List) bundle.get("intent_markers");
                    float zoomLevel = bundle.getFloat("intent_zoom");
                    String placeName = bundle.getString("intent_place_name");
                    String placePhoto = bundle.getString("intent_place_url");
                    String placeDetailsUrl = bundle.getString("intent_place_address");

                    JSONArray json = LocationJson.buildArray(markers, zoomLevel, placeName, placePhoto, placeDetailsUrl);
                    try {
                        String base64 = LocationJson.encode(json);
                        SipFormattedUri formattedUri = sipUri.toFormattedUri();
                        EventData event = new LocationEventData(formattedUri, new Date().getTime(), 0);
                        // Six characters of a random UUID, indexes 2 through 7, serve as the
                        // confirmation id.
                        event.confirmationId = UUID.randomUUID().toString().substring(2, 8);

                        // The event goes to the sender before its type, reply and state are set;
                        // those are applied for the local save that follows.
                        new EventTextSender().send(event, base64, null, false);

                        event.setType(getEntryType());
                        event.setReplyTo(replyEvent);
                        if (isDirectMode()) {
                            event.state = -2;
                        }
                        event.save(getActivity());
                        clearReplyState();
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "cannot encode JSON location to base64");
                    }
                    scrollToBottom();
                    break;
                // Codes 9 and 10 come back from the multi-attachment and vCard screens, which save
                // their own events, so only the reply state is cleared.
                case 9:
                    clearReplyState();
                    break;
                case 10:
                    clearReplyState();
                    break;
                case 31:
                    // A picked contact's id (-1 if absent) and lookup key open the vCard screen,
                    // which answers with code 10.
                    Intent vCardIntent = CreateVcardFromContactActivity.createIntent(getActivity(), data.getLongExtra("contactId",
                                    -1L), data.getStringExtra("contact_lookup_key"),
                            sipUri, getEntryType(), replyEvent, getContact());
                    startActivityForResult(vCardIntent, 10);

                    break;
                case 32:
                    // Document picker result: the content is prepared as a shared file with the
                    // reported type; if that yields null, a toast shows and no event is saved.
                    Uri attUri = data.getData();
                    String attType = data.getType();
                    StorageUtils.SharedFile attachment = StorageUtils.prepareSharedFile(getActivity(), attUri, attType);
                    if (attachment != null) {

                        EventData eventData = FileEventData.create(sipUri.toFormattedUri(), attachment);
                        eventData.setType(getEntryType());
                        eventData.setReplyTo(replyEvent);
                        if (isDirectMode()) {
                            eventData.state = -2;
                        }
                        eventData.save(getContext());
                        scrollToBottom();
                        clearReplyState();
                    } else {
                        Toast.makeText(getActivity(), R.string.share_document_failed, Toast.LENGTH_LONG).show();
                    }

                    break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * createAudioEvent turns the path into an event; the event gets the entry type and reply, is
     * saved, and the reply is cleared. A null event saves nothing but the list still scrolls.
     */
    public final void sendAttachment(String path, int eventType) {

        EventData event = createAudioEvent(path, eventType);

        if (event != null) {
            event.setType(getEntryType());
            event.setReplyTo(replyEvent);
            event.save(getActivity());
            clearReplyState();
        }

        scrollToBottom();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 is consumed without any action, and only when menu info exists and the fragment
        // is visible; everything else goes to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info != null && getUserVisibleHint()) {
            switch (item.getItemId()) {
                case 1:
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles clicks on the list items.
     */
    @Override
    public void onListItemClick(ListView l, final View v, int position, final long id) {
        // Columns 6 and 7 of the row give the entry type and subtype; the matching entry handles
        // the click with the renderer registered for it.
        EntryListAdapter adapter = messageAdapter;
        Activity activity = getActivity();
        Cursor cursor = (Cursor) adapter.getItem(position);
        EntryItem entryItem = adapter.typeProvider.getEntry(cursor.getInt(6), cursor.getInt(7));
        entryItem.onItemClick(v, activity, adapter.renderers.get(entryItem));
    }

    public long jumpTimestamp = -1L;

    /*****************************************************
     * ACTIONS
     ****************************************************/

    public void shareImageEvent(EventData selectedEvent) {

        // Any event that is not an image attachment only gets the failure toast.
        ImageAttachmentEventData eventData = selectedEvent instanceof ImageAttachmentEventData ? (ImageAttachmentEventData)
                selectedEvent : null;
        if (null != eventData) {

            Intent newIntent = new Intent(Intent.ACTION_SEND);

            // Candidates in order: file, thumbnail, source, source thumbnail. The first existing
            // one is shared through the FileProvider authority; if none exists, nothing happens.
            String[] paths = {
                    eventData.getFilePath(),
                    eventData.getThumbPath(),
                    eventData.getSourcePath(),
                    eventData.getSourceThumbPath()
            };

            for (String path : paths) {
                File attachment = new File(path);
                // Share the first file that was found
                if (attachment.exists()) {
                    newIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.callmama.rcs.provider", attachment));
                    newIntent.setType(eventData.getMimeType());
                    Intent chooser = Intent.createChooser(newIntent, getResources().getText(R.string.menu_quit));
                    startActivity(chooser);
                    return;
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.share_document_failed), Toast.LENGTH_LONG).show();
        }
    }

    public final void copyEventsToClipboard(List<EventData> events) {
        // This is the android.text ClipboardManager, whose setText stores plain text.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder buffer = new StringBuilder();
        // Values of data1 are joined by newlines with none after the last. Example: events holding
        // "a", "b" and "c" give "a\nb\nc"; an empty list stores an empty string.
        for (int i = 0; i < events.size(); i++) {
            buffer.append(events.get(i).getValue("data1"));
            if (i < events.size() - 1) {
                buffer.append("\n");
            }
        }
        clipboard.setText(buffer.toString());
    }

    /**
     * Pops the top entry of the fragment back stack, whatever it is, and only while attached;
     * popBackStack throws IllegalStateException after state is saved, which is logged instead of
     * crashing.
     */
    public void popExtraFragment() {
        if (isAdded()) {
            FragmentManager fm = getFragmentManager();
            if (null != fm) {
                try {
                    fm.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }

    /**
     * A visible picker is closed by popping it. Otherwise a new picker with six actions in fixed
     * order is built, any extra fragment on top is popped first, and the picker is added to the
     * extra container under a named back stack entry so back closes it.
     */
    public void toggleActionPicker() {
        if (actionPickerFragment != null && actionPickerFragment.isVisible()) {
            popExtraFragment();
        } else {
            ArrayList<MessageActionPickerItem> items = new ArrayList<>();
            items.add(new MessageActionPickerItem(MessageActionPickerTypes.GALLERY));
            items.add(new MessageActionPickerItem(MessageActionPickerTypes.PHOTO));
            items.add(new MessageActionPickerItem(MessageActionPickerTypes.VIDEO));
            items.add(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
            items.add(new MessageActionPickerItem(MessageActionPickerTypes.CONTACT));
            items.add(new MessageActionPickerItem(MessageActionPickerTypes.DOCUMENT));
            MessageActionPickerFragment picker = new MessageActionPickerFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("EXTRA_MENU_LIST", items);
            picker.setArguments(args);
            actionPickerFragment = picker;
            picker.listener = new ActionPickerListener(this);
            MessageActionPickerFragment shownPicker = actionPickerFragment;
            popExtraFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content_extra_fragment, shownPicker, null);
            transaction.addToBackStack("BACK_STACK_EXTRA_FRAGMENT");
            transaction.commit();
        }
    }

    /**
     * Passed, as a string, to the thread sync adapter in runSync.
     */
    public abstract int getAccountId();

    /**
     * Menus of up to five items show every icon as an action; larger menus show them only if room.
     * Example: adding the sixth item makes size 6, so it gets IF_ROOM while earlier items keep
     * ALWAYS.
     */
    public final MenuItem addMenuIcon(Menu menu, int menuItem, int drawable) {
        MenuItem item = menu.findItem(menuItem).setIcon(drawable);
        if (menu.size() <= 5) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return item;
    }

    /**
     * Each add*MenuItem method returns its item id, or 0 when it adds nothing; the ids are
     * distinct powers of two from 2 to 512, so callers can OR them into a mask and test with
     * hasFlag. A null menu only computes the id.
     */
    public int addDeleteMenuItem(Menu menu) {
        if (null != menu) {
            menu.add(0, 4, 0, R.string.menu_delete);
            addMenuIcon(menu, 4, R.drawable.ic_delete);
        }
        return 4;
    }

    /**
     * Offered only for events whose direction is not 0.
     */
    public int addShareMenuItem(Menu menu, EventData selectedEvent) {
        int subMenuDelete = 0;
        if (selectedEvent.direction != 0) {
            if (null != menu) {
                menu.add(0, 64, 0, getString(R.string.contact_info_share));
                addMenuIcon(menu, 64, R.drawable.ic_share);
            }
            subMenuDelete = 64;
        }
        return subMenuDelete;
    }

    public int addForwardMenuItem(Menu menu) {
        if (null != menu) {
            menu.add(0, 256, 0, R.string.menu_forward);
            addMenuIcon(menu, 256, R.drawable.ic_forward);
        }
        return 256;
    }

    public int addResendMenuItem(Menu menu) {
        if (null != menu) {
            menu.add(0, 512, 0, R.string.menu_resend);
            addMenuIcon(menu, 512, R.drawable.ic_replay);
        }
        return 512;
    }

    /**
     * Only failed non-SMS events of type 3 or 4 get this item, id 2.
     */
    public int addSmsResendMenuItem(Menu menu, EventData selectedEvent) {
        int subMenuDelete = 0;

        if (selectedEvent.isFailed() && !selectedEvent.isSms()) {
            switch (selectedEvent.getType()) {
                case 3:
                case 4:
                    if (null != menu) {
                        menu.add(0, 2, 0, R.string.menu_resend);
                        addMenuIcon(menu, 2, R.drawable.ic_action_notification_sms_failed);
                    }
                    subMenuDelete = 2;
                    break;
            }
        }
        return subMenuDelete;
    }

    /**
     * Copy is offered only for direction 0, the opposite case from share.
     */
    public int addCopyMenuItem(Menu menu, EventData selectedEvent) {
        int subMenuCopy = 0;
        if (selectedEvent.direction == 0) {
            if (null != menu) {
                menu.add(0, 8, 0, R.string.menu_copy_to_clipboard);
                addMenuIcon(menu, 8, R.drawable.ic_copy);
            }
            subMenuCopy = 8;
        }
        return subMenuCopy;
    }

    /**
     * Needs a non-SMS event and exactly one checked row; getSelectedEvents rebuilds the list from
     * the cursor on each call.
     */
    public int addInfoMenuItem(Menu menu, EventData selectedEvent) {
        int subMenuInfo = 0;

        if (!(selectedEvent.isSms()) && getSelectedEvents().size() == 1) {
            if (null != menu) {
                menu.add(0, 128, 0, R.string.messages_menu_info_label);
                addMenuIcon(menu, 128, R.drawable.ic_info);
            }
            subMenuInfo = 128;
        }
        return subMenuInfo;
    }

    public int addStarMenuItem(Menu menu, EventData selectedEvent) {
        int subMenuStar = 0;
        // Both branches use the same label. Id 16 (star) is used for an event not starred, 32
        // (unstar) for a starred one.
        if (!selectedEvent.isStarred()) {
            if (null != menu) {
                menu.add(0, 16, 0, R.string.button_start_gc);
                addMenuIcon(menu, 16, R.drawable.ic_starred_message);
            }
            subMenuStar = 16;
        } else {
            if (null != menu) {
                menu.add(0, 32, 0, R.string.button_start_gc);
                addMenuIcon(menu, 32, R.drawable.ic_starred_message_off);
            }
            subMenuStar = 32;
        }
        return subMenuStar;
    }

    /**
     * onClick calls this for messages without a link and leaves clearing the reply to it.
     */
    public abstract void sendTextMessage(String text);

    /*****************************************************
     * HELPERS
     ****************************************************/

    public final boolean hasFlag(int flags, int what) {
        // Example: hasFlag(4 | 64, 64) is true and hasFlag(4 | 64, 8) is false.
        return (flags & what) != 0;
    }

    /**
     * Sets the listview to scroll to bottom.
     */
    public final void scrollToBottom() {
        // Runs after 500 ms; isAdded skips it if the fragment was detached in the meantime.
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getListView().setSelection(messageAdapter.getCount());
                }
            }
        }, 500);
    }

    /**
     * Shows the keyboard.
     */
    public void showKeyboard() {
        try {
            // toggleSoftInput flips the keyboard state, so calling it while the keyboard is
            // already open can hide it; any exception is logged and ignored.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            Log.e(TAG, "Problem showing keyboard, will not show", e);
        }
    }

    /**
     * Every call marks the emoticon picker closed. With keyboard true it also shows the keyboard
     * and clears then requests focus, which fires the focus listener again.
     */
    public void focusComposeInput(boolean keyboard) {
        emoticonsShown = false;
        if (keyboard) {
            // toggle keyboard, dismissing emoticons
            showKeyboard();

            messageInput.clearFocus();
            messageInput.requestFocus();
        }
    }

    /** Calls the peer with video; the chat screens that offer it say how. */
    public void startVideoCall() {
        // The last argument picks the call kind: true here for video, false in startCall for
        // voice.
        CallActivity.start(getActivity(), sipUri.toFormattedUri(), true);
    }

    public void startCall() {
        SipFormattedUri formattedSipURI = sipUri.toFormattedUri();
        CallActivity.start(getActivity(), formattedSipURI, false);
    }

    /**
     * The base version builds an audio attachment event from the peer and path alone, without
     * reading eventType.
     */
    public EventData createAudioEvent(String path, int eventType) {
        return AudioAttachmentEventData.create(sipUri.toFormattedUri(), path);
    }

    /**
     * Needs mounted external storage and MODE_NORMAL audio; any other audio mode shows a toast and
     * returns before anything starts, and missing storage hides the panel with a toast. On success
     * the panel appears, recording starts and the first timer tick runs.
     */
    public static void startVoiceRecording(BaseMessagesFragment viewHandler) {

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            final AudioManager am = (AudioManager) viewHandler.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (am.getMode() != AudioManager.MODE_NORMAL) {
                Toast.makeText(viewHandler.getActivity(), viewHandler.getActivity().getString(R.string.microphone_used_by_other_application),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            viewHandler.recordProgressContainer.setVisibility(View.VISIBLE);
            viewHandler.voiceRecorder.startRecording3();
            viewHandler.updateRecordingTime();
        } else {
            viewHandler.recordProgressContainer.setVisibility(View.GONE);
            String message = viewHandler.getResources().getString(R.string.insert_sd_card);
            Toast.makeText(viewHandler.getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isListAtTop(BaseMessagesFragment messagesFragment) {
        // True when no rows are on screen or the first visible child sits flush with the top; a
        // partly scrolled first row gives false.
        return messagesFragment.getListView().getChildCount() == 0 || messagesFragment.getListView().getChildAt(0).getTop() == 0;
    }

    public static ArrayList<EventData> getSelectedEventsOf(BaseMessagesFragment messagesFragment) {
        return messagesFragment.getSelectedEvents();
    }

    /**
     * Pauses image loading during scroll and fling as configured, forwards to the wrapped
     * listener, and then checks whether to fetch older history.
     */
    public class SyncScrollListener extends PauseOnScrollListener {
        public SyncScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        public SyncScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling, AbsListView.OnScrollListener customListener) {
            super(imageLoader, pauseOnScroll, pauseOnFling, customListener);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            // Triggers while sync is enabled and either the top row is fully visible at position 0
            // or the adapter holds 1 to 14 rows. Example: a chat of 10 rows triggers on any
            // scroll, one of 200 only at the very top, and an empty one through the top check.
            if (syncEnabled && ((firstVisibleItem == 0 && isListAtTop(BaseMessagesFragment.this))
                    || (messageAdapter.getCount() != 0 && messageAdapter.getCount() < 15))) {
                Account account = AccountAuthenticator.getAccount(getActivity());
                final AccountManager accountManager = AccountManager.get(getActivity());
                boolean syncDone = "true".equals(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                boolean manualSyncDone = "true".equals(accountManager.getUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED"));

                // Scroll syncs run only when both the first-time and manual sync flags are "true".
                if (syncDone && manualSyncDone) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context
                            .MODE_PRIVATE);
                    // Throttling: a re-enable is scheduled 10 seconds out, EnableToSync is stored
                    // false and syncEnabled cleared at once so further scrolls do nothing, and the
                    // sync itself runs on a new thread off the UI.
                    handler.postDelayed(enableSyncRunnable, 10 * 1000);
                    preferences.edit().putBoolean("EnableToSync", false).apply();
                    syncEnabled = false;
                    Thread t = new Thread(this::runSync);
                    t.start();
                }
            }
        }

        /**
         * Runs the thread sync adapter for this peer, account and group flag synchronously on the
         * calling thread, then removes the pending re-enable from the handler.
         */
        public void runSync() {
            ThreadsEventsSyncAdapter adapter = ThreadsEventsSyncAdapter.getInstance(getContext(), true, sipUri.getUser(),
                    String.valueOf(getAccountId()), sipUri.isGroup);
            adapter.onPerformSync(AccountAuthenticator.getAccount(getContext()), null, null, null, new SyncResult());
            handler.removeCallbacks(enableSyncRunnable);
        }
    }

    /**
     * Stores EnableToSync true only while attached; the preference listener then recomputes
     * syncEnabled.
     */
    public Runnable enableSyncRunnable = () -> {
        if (getActivity() != null) {
            getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE).edit().putBoolean
                    ("EnableToSync", true).apply();
        }
    };

    public static void setSendMode(BaseMessagesFragment fragment, boolean sendMode) {
        fragment.updateSendVoiceButtons(sendMode);
    }

    /**
     * Shows elapsed time and progress against a 30-second limit and, while recording, schedules
     * itself again one second later. Example: at 17 seconds the text is "0:17" and progress 56.
     */
    public final void updateRecordingTime() {

        boolean recording;

        if (voiceRecorder.state == 1 || voiceRecorder.state == 2) {
            recording = true;
        } else {
            recording = false;
        }

        // While recording, time counts from the recorder's startTime; otherwise its stored
        // elapsedSeconds is shown.
        int elapsedSeconds = recording ? (int) ((System.currentTimeMillis() - voiceRecorder.startTime) / 1000) : voiceRecorder
                .elapsedSeconds;

        int secs = elapsedSeconds % 60;
        // Seconds are padded to two digits and minutes are not: 65 seconds gives "1:05".
        String secsStr = (secs < 10 ? "0" + secs : String.valueOf(secs));
        String timeStr = String.format("%s:%s", elapsedSeconds / 60, secsStr);

        // Percent of the 30-second limit: 15 seconds gives 50, 30 gives 100.
        int percLeftSeconds = secs * 100 / 30;

        recordProgressBar.setProgress(percLeftSeconds);
        recordTimeText.setText(timeStr);

        if (recording) {
            // Chained one second at a time; the chain stops once the state leaves 1 and 2, since
            // no new post is made.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshRecordingTime(BaseMessagesFragment.this);
                }
            }, 1000);
        }

        // Reaching 30 seconds hides the panel and finishes the recording; sending is left to the
        // button release.
        if (elapsedSeconds >= 30) {
            recordProgressContainer.setVisibility(View.GONE);
            voiceRecorder.finishRecording(getContext());
        }
    }

    public static void refreshRecordingTime(BaseMessagesFragment viewHandler) {
        viewHandler.updateRecordingTime();
    }

    /**
     * One callback instance serves every search action mode.
     */
    public ActionMode.Callback searchCallback = new SearchActionCallback();

    public final ArrayList<EventData> getSelectedEvents() {

        ArrayList<EventData> events = new ArrayList<>();

        // The checked positions are copied, and the array can hold false entries for unchecked
        // rows, so only true values count. Rows whose type and subtype (columns 6 and 7) have no
        // factory are skipped.
        SparseBooleanArray positions = getListView().getCheckedItemPositions().clone();
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                int key = positions.keyAt(i);
                Cursor cursor = (Cursor) messageAdapter.getItem(key);

                IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
                if (null != factory) {
                    events.add(factory.fromCursor(cursor));
                }
            }
        }
        return events;
    }

    /*****************************************************
     * SEARCH
     ****************************************************/

    public class SearchActionCallback implements ActionMode.Callback {

        public EditText searchInput;

        /**
         * Called when action mode is being exited.
         *
         * @param mode Action mode
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving search drops focus, hides the keyboard, clears the highlight label and
            // redraws the list without highlights.
            searchInput.clearFocus();
            // Hide keyboard
            ActivityUtils.hideKeyboard(getActivity());
            highlightState.label = null;
            messageAdapter.notifyDataSetChanged();
        }

        /**
         * Called when action mode is first created.
         *
         * @param mode Action mode
         * @param menu Menu used to populate action mode
         * @return Return true if action mode should be created, false if entering this mode should be aborted.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The search box is the action mode's custom view; each edit stores the query as the
            // highlight label and resets searchTimestamp, so the next jump anchors on the visible
            // rows.
            View cab = LayoutInflater.from(getActivity()).inflate(R.layout.messages_search_cab_layout, null);

            mode.setCustomView(cab);
            searchInput = (EditText) cab.findViewById(R.id.menu_search_item);
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    searchTimestamp = -1L;
                    highlightState.label = editable.toString();

                    messageAdapter.notifyDataSetChanged();
                }
            });

            cab.findViewById(R.id.menu_search_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSearchMenuAction(view.getId());
                }
            });
            cab.findViewById(R.id.menu_search_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSearchMenuAction(view.getId());
                }
            });

            return true;
        }

        /**
         * Called to refresh an action mode's action menu whenever it is invalidated.
         *
         * @param mode Action mode
         * @param menu Menu used to populate action mode
         * @return Return true if the menu or action mode was updated, false otherwise.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Focus is requested now and again after 200 ms through FocusRunnable.
            searchInput.requestFocus();
            EditText input = searchInput;
            new Handler().postDelayed(new FocusRunnable(input), 200);
            return true;
        }

        /**
         * Called to report a user click on an action button.
         *
         * @param mode     The current action mode
         * @param menuItem The item that was clicked
         * @return Return true if this callback handled the event, false if the standard MenuItem invocation should
         * continue.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Menu items share ids with the custom view's buttons, so both reach
            // onSearchMenuAction.
            return onSearchMenuAction(menuItem.getItemId());
        }

        /**
         * Next restarts loader 3 and previous loader 4, each with the query and a timestamp
         * anchor: searchTimestamp when set, else column 8 of the first visible row for next or the
         * last visible row for previous. An empty query shows a toast and still returns true.
         */
        public boolean onSearchMenuAction(int action) {
            switch (action) {
                case R.id.menu_search_next: {
                    String query = highlightState.label;
                    if (TextUtils.isEmpty(query)) {
                        Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                        break;
                    }

                    Bundle args = new Bundle();
                    if (searchTimestamp > -1L) {
                        args.putLong("EXTRA_SEARCH_TIMESTAMP", searchTimestamp);
                    } else {
                        args.putLong("EXTRA_SEARCH_TIMESTAMP", ((Cursor) getListAdapter().getItem(getListView()
                                .getFirstVisiblePosition())).getLong(8));
                    }
                    args.putString("EXTRA_SEARCH_TEXT", query);
                    getLoaderManager().restartLoader(3, args, BaseMessagesFragment.this);
                    break;
                }
                case R.id.menu_search_prev: {
                    String query = highlightState.label;
                    if (TextUtils.isEmpty(query)) {
                        Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                        break;
                    }
                    Bundle args = new Bundle();
                    if (searchTimestamp > -1L) {
                        args.putLong("EXTRA_SEARCH_TIMESTAMP", searchTimestamp);
                    } else {
                        args.putLong("EXTRA_SEARCH_TIMESTAMP", ((Cursor) getListAdapter().getItem(getListView()
                                .getLastVisiblePosition())).getLong(8));
                    }
                    args.putString("EXTRA_SEARCH_TEXT", query);
                    getLoaderManager().restartLoader(4, args, BaseMessagesFragment.this);
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    }

    public final void startVideoCapture() {

        // The video goes to VID_<yyyyMMdd_HHmmss>.mp4 in the attachments folder; if the folder
        // cannot be created, the URI stays null and the camera starts without an output target.
        Uri video = null;

        String state = Environment.getExternalStorageState();

        if (null != state) {

            File mediaStorageDir = new File(StorageUtils.getDirPath("attachments/"));

            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                // Create a media file name

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File videoFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
                video = FileProvider.getUriForFile(getActivity(), "com.callmama.rcs.provider", videoFile);
            }
        }

        videoCaptureUri = video;
        Intent startCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Capture limited to 10 seconds; the result comes back with code 5.
        startCamera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startCamera.putExtra(MediaStore.EXTRA_OUTPUT, videoCaptureUri);

        startActivityForResult(startCamera, 5);
    }

    public static void openMediaPicker(BaseMessagesFragment viewHandler) {

        Intent infoIntent = new Intent();
        try {
            // The result arrives with code 3 and the selected URIs under multi_uris.
            viewHandler.startActivityForResult(new Intent(viewHandler.getContext(), MediaPickerActivity.class), 3);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void launchPhotoCapture(BaseMessagesFragment viewHandler) {
        viewHandler.startCameraCapture();
    }

    public final void startCameraCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Same file name on every capture, so each one overwrites the last; the result with code 2
        // reads it back through captureUri.
        File fileUrl_new = new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg");
        captureUri = FileProvider.getUriForFile(getActivity(), "com.callmama.rcs.provider", fileUrl_new);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        try {
            startActivityForResult(cameraIntent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void launchVideoCapture(BaseMessagesFragment viewHandler) {
        viewHandler.startVideoCapture();
    }

    public static void openMapPicker(BaseMessagesFragment viewHandler) {
        Intent intent = new Intent(viewHandler.getActivity(), MapActivity.class);
        intent.putExtra("intent_markers", true);
        // The result comes back with code 8 and is turned into a location event.
        viewHandler.startActivityForResult(intent, 8);
    }

    public static void openDocumentPicker(BaseMessagesFragment viewHandler) {
        Intent infoIntent = new Intent();
        try {

            // Any MIME type, offered through a chooser; the result comes back with code 32.
            infoIntent.setType("*/*");
            infoIntent.setAction(Intent.ACTION_GET_CONTENT);
            Intent chooser = Intent.createChooser(infoIntent, "Complete action using");
            viewHandler.startActivityForResult(chooser, 32);
        } catch (ActivityNotFoundException e) {

            Log.e(TAG, "", e);
        }
    }

    public static void popExtraFragmentOf(BaseMessagesFragment viewHandler) {
        viewHandler.popExtraFragment();
    }

    /**
     * true makes the emoticon picker visible, lays out again and marks it closed through
     * focusComposeInput; false hides it and, with forceFlagFocus, shows the keyboard and refocuses
     * the field.
     */
    public final void updateComposeVisibility(boolean hide, boolean forceFlagFocus) {
        emotIconsPicker.setVisibility(hide ? View.VISIBLE : View.GONE);
        if (hide) {
            refreshLayout();
            focusComposeInput(false);
        } else {
            if (forceFlagFocus) {
                // toggle keyboard, dismissing emoticons
                showKeyboard();
                messageInput.clearFocus();
                messageInput.requestFocus();
            }
        }
    }

    /**
     * Processors keyed by chat event type, created in the registry's iteration order once when the
     * class loads, and shared by every instance.
     */
    public static class EventFactoryMap {

        public static final LinkedHashMap<Integer, AttachmentProcessor> factoriesByType = new LinkedHashMap<>();

        static {
            for (Map.Entry factory : EventFactoryRegistry.chatFactories.entrySet()) {
                factoriesByType.put((Integer) factory.getKey(), ((IEventFactory) factory.getValue()).createProcessor());
            }
        }
    }

    public abstract Contact getContact();

    public void handleShareIntent(Intent data) {
        Uri attUri = (Uri) data.getParcelableExtra(Intent.EXTRA_STREAM);

        if (null != attUri) {
            Activity activity = getActivity();

            String attachPath = "";
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = activity.managedQuery(attUri, proj, null, null, null);
                // The activity stops managing the cursor so that the finally block is the only
                // place that closes it.
                activity.stopManagingCursor(cursor);
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    attachPath = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("StorageUtils", "error obtaining attachment path ", e);
            }
            if (!TextUtils.isEmpty(attachPath) && !attachPath.startsWith("file://")) {
                attachPath = "file://" + attachPath;
            }
            captureUri = Uri.parse(attachPath);

            if (TextUtils.isEmpty(captureUri.toString())) {
                captureUri = data.getData() != null ? data.getData() : attUri;
            }

            captureUri.getPath();

            System.gc();

            Intent cropIntent = new Intent(getActivity(), CropImageActivity.class);

            cropIntent.setDataAndType(captureUri, "image/jpeg");
            // Crop asks for 1280 by 768 output at a 16:9 aspect, with scaling, written under a
            // generated name in the attachments folder.
            cropIntent.putExtra("outputX", 1280);
            cropIntent.putExtra("outputY", 768);
            cropIntent.putExtra("aspectX", 16);
            cropIntent.putExtra("aspectY", 9);
            cropIntent.putExtra("scale", true);

            File imageFile = new File(StorageUtils.getDirPath("attachments/"), EventData.generateName() + ".jpg");
            cropIntent.putExtra("output", Uri.fromFile(imageFile));
            startActivityForResult(cropIntent, 6);
        }

        // Shared plain text is handled separately from the stream and fills the compose field.
        String plainTextAtt = data.getStringExtra("EXTRA_PLAIN_TEXT_ATTACHMENT");

        if (null != plainTextAtt) {
            messageInput.setText(plainTextAtt);
        }
    }

    /**
     * Called after each saved send so the next message is not a reply.
     */
    public void clearReplyState() {
        replyEvent = null;
        replayContainer.setVisibility(View.GONE);
    }

    /**
     * Delivered on the main thread, only between onStart and onStop. The renderer for the event's
     * type gets the progress only if it implements ProgressListener, and only then does the list
     * redraw. The info text reads like "<uploading> <audio> 42%/100% to <name>", and the bar hides
     * once percent passes 99.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progressListener) {
        EntryListAdapter adapter = messageAdapter;
        EntryItem entryItem = adapter.typeProvider.getEntry(progressListener.eventType, progressListener.eventSubtype);
        Releasable renderer = adapter.renderers.get(entryItem);
        boolean update;
        if (renderer instanceof ProgressListener) {
            ((ProgressListener) renderer).notifyProgress(progressListener);
            update = true;
        } else {
            update = false;
        }
        if (update) {
            messageAdapter.notifyDataSetChanged();
        }
        String action = "";
        String type = "";
        String format = "";
        // Subtypes 2, 3, 4 and 6 name photo, video, audio and file; any other subtype leaves the
        // type word empty.
        switch (progressListener.eventSubtype) {
            case 2:
                type = getString(R.string.att_type_photo);
                break;
            case 3:
                type = getString(R.string.att_type_video);
                break;
            case 4:
                type = getString(R.string.att_type_audio);
                break;
            case 6:
                type = getString(R.string.att_type_file);
                break;
        }
        // The encrypted flag picks the download wording with "from"; otherwise the upload wording
        // with "to".
        if (progressListener.encrypted) {
            action = getString(R.string.downloading);
            format = "from";
        } else {
            action = getString(R.string.uploading);
            format = "to";
        }
        httpInfoText.setText(action + " " + type + " " + progressListener.percent + "%/100% " + format + " " +
                progressListener.name);
        if (progressListener.percent > 99) {
            httpInfoBar.setVisibility(View.GONE);
        } else {
            httpInfoBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}

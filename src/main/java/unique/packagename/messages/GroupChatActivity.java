/*
 * Shows one group chat. onCreate takes the group's SIP address from the intent, either as a
 * parcelable or as a JSON string. It loads the cached thread from GroupChatThreadStore and asks it
 * to fetch fresh data, passing this activity as the callback. Thread callbacks refresh the action
 * bar, avatar, conference panel and options menu. A content observer on the group's notification
 * URI reacts to membership, name and avatar changes, and while resumed the activity listens to the
 * SIP messages manager for typing states. The shared thread field is replaced on load and on
 * error.
 */
package unique.packagename.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import groupchat.dialogs.TwoButtonDialog;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.BaseFragmentActivity;
import app.chat.ExtraContentFragment;
import app.chat.GroupChatDeleteDialog;
import app.core.chat.group.GroupChatThreadStore;
import app.sip.core.UriReadyListener;

import util.StringUtils;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.groupchat.GcUri;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.GroupChatActionBarView;

public class GroupChatActivity extends BaseFragmentActivity implements GroupChatThreadData.ThreadCallback, UriReadyListener {
    /**
     * The projection is copied so the shared THREAD_PROJECTION array stays unchanged. Only entries
     * equal to "new" are rewritten, so every column keeps its position from the original
     * projection.
     */
    public static final String[] sanitizedNames;

    // Thread projection with the "new" column summed up
    static {
        sanitizedNames = Arrays.copyOf(EventsContract.EventColumns.THREAD_PROJECTION,
                EventsContract.EventColumns.THREAD_PROJECTION.length);
        for (int i = 0; i < sanitizedNames.length; i++) {
            if ("new".equals(sanitizedNames[i])) {
                sanitizedNames[i] = "sum(new)";
            }
        }
    }

    public GroupChatActionBarView actionBarView;
    public ExtraContentFragment fragment;
    public String groupId;

    public View conferencePanel;
    /**
     * This is true when any member has audio or video media, and it is recomputed on each
     * onChatThreadUpdated. Both join paths pass its negation to CallGroupChatActivity.
     */
    public boolean mediaActive;

    public GroupChatThreadData thread;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * onChange runs there. The observer is registered in onCreate and unregistered in onDestroy.
     */
    public ContentObserver observer = new ChatNotificationObserver(new Handler());

    /**
     * There are three groups: any prefix, the typing state and the group id. For example,
     * "x<typing_state>start</typing_state><group_id>g1</group_id>" yields state "start" and id
     * "g1".
     */
    public static final Pattern typingPattern = Pattern.compile("(.*)<typing_state>(.*)</typing_state><group_id>(.*)</group_id>");

    /**
     * Downloads the full-size avatar for the group id passed to execute, off the main thread.
     */
    public class AvatarLoadTask extends AsyncTask<String, Void, Integer> {

        @Override
        public Integer doInBackground(String... params) {
            Integer ret = AvatarManager.getInstance()
                    .downloadAvatar(params[0], AvatarManager.AvatarType.FULL_SIZE, "image");
            return ret;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The task can finish after the activity is closing, so no views are touched then.
            if (GroupChatActivity.this.isFinishing())
                return;
            // Only a result of 2 from downloadAvatar evicts the cached image and redraws the
            // avatar. Any other value leaves the shown avatar unchanged.
            if (result == 2) {
                evictAvatar();
                actionBarView.updateAvatar(groupId, thread);
            }
        }
    }

    /**
     * The group id is wrapped in a GcUri under EXTRA_URI, the first key onCreate reads. onCreate
     * then takes getUser() as the group id.
     */
    public static Intent createIntent(Context context, String groupId) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        GcUri uri = new GcUri(groupId);
        intent.putExtra("EXTRA_URI", uri);
        return intent;
    }

    @Override
    public void onChatThreadLoaded(GroupChatThreadData aThread) {
        // A null load is ignored, and the previous thread stays in place.
        if (aThread == null) return;
        GroupChatThreadData previous = this.thread;
        this.thread = aThread;
        // Only a strictly newer getAtMillis refreshes the avatar. A reload with an equal timestamp
        // skips it.
        if (aThread.getAtMillis() > previous.getAtMillis()) {
            String pathForAvatar = "avatars/";
            String imagePageURI = StorageUtils.getStoragePath(pathForAvatar) + groupId + ".jpg";
            // Auto entries download the avatar in the background and redraw only when the task
            // reports 2. Otherwise the stored jpg is deleted and the cache evicted right away, so
            // updateAvatar cannot show the old image.
            if (aThread.isAutoEntry()) {
                new AvatarLoadTask().execute(groupId);
            } else {
                File avatarFile = new File(imagePageURI);
                if (avatarFile.exists()) avatarFile.delete();
                evictAvatar();
                actionBarView.updateAvatar(groupId, this.thread);
            }
        }
        actionBarView.update(groupId, thread);
        GroupChatMemberData.Status myStatus = this.thread.getMyStatus();
        // The thread is cached under its number so that onOptionsItemSelected and later onCreate
        // calls read this copy.
        GroupChatThreadStore.getInstance().put(this, this.thread.number, this.thread);
        // While my status is WAITING, a notification event is saved for this group with empty
        // data1 and timestamp 0.
        if (GroupChatMemberData.Status.WAITING.equals(myStatus)) {
            EventData eventData = GroupChatNotificationEventData.create(groupId);
            eventData.setValue("data1", "");
            eventData.timestamp = 0;
            eventData.save(this, false);
        }
        // onCreateOptionsMenu adds the call menu only when my status is JOINED, so the menu is
        // rebuilt after each load.
        invalidateOptionsMenu();
    }

    @Override
    public void setUpLayout() {
        setContentView(R.layout.gc_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBarView = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
        actionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info screen opens only once a group id is known.
                if (groupId != null) {
                    Intent intent = GroupChatInfoActivity.createIntent(GroupChatActivity.this, groupId);
                    startActivity(intent);
                }
            }
        });
        conferencePanel = findViewById(R.id.join_to_conference_panel);
        conferencePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negated media flag is passed along, and finish removes this chat from the
                // back stack.
                Intent i = CallGroupChatActivity.createIntentForNumber(GroupChatActivity.this, groupId, !mediaActive);
                GroupChatActivity.this.startActivity(i);
                finish();
            }
        });
    }

    /**
     * Evicts the image loader's cached copy of avatars/<groupId>.jpg under the storage path, the
     * same path built in onChatThreadLoaded, so the next updateAvatar reads it afresh.
     */
    public final void evictAvatar() {
        String pathForAvatar = "avatars/";
        String imagePageURI = StorageUtils.getStoragePath(pathForAvatar) + groupId + ".jpg";
        AppImageLoader instance = AppImageLoader.getInstance();
        instance.deleteImage(imagePageURI);
    }

    @Override
    public ExtraContentFragment getFragment() {
        // A single instance is reused so showBlockedBottomBar and the bar visibility changes act on the
        // fragment already shown.
        if (fragment == null) fragment = new ExtraContentFragment();
        return fragment;
    }

    /**
     * mediaActive starts at false and becomes true at the first member whose media type is AUDIO
     * or VIDEO. A null thread leaves it false, which hides the panel. Visibility is only set when
     * it differs from the current value.
     */
    @Override
    public void onChatThreadUpdated(GroupChatThreadData thread) {
        this.mediaActive = false;
        if (thread != null) {
            for (GroupChatMemberData member : thread.getMembers()) {
                if (member.mediaType.equals(GroupChatMemberData.MediaType.AUDIO) || member.mediaType.equals(GroupChatMemberData.MediaType.VIDEO)) {
                    this.mediaActive = true;
                    break;
                }
            }
        }
        if (mediaActive) {
            if (conferencePanel.getVisibility() != View.VISIBLE) {
                conferencePanel.setVisibility(View.VISIBLE);
            }
        } else {
            if (conferencePanel.getVisibility() != View.GONE) {
                conferencePanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUriReady(SipUri sipUri, String message) {
        // find() searches the whole message, so text before the typing tag is allowed.
        Matcher m = typingPattern.matcher(message);
        if (m.find()) {
            String state = m.group(2);
            String gcNumberTmp = m.group(3);
            // Acts only when the message names this group and the sender is a known member other
            // than the self number. "start" adds the member to the typing list, "stop" removes
            // them, other states are ignored, and each change redraws the indicator.
            if (groupId.equals(gcNumberTmp)) {
                GroupChatMemberData el = thread.getMember(sipUri.getUser());
                if (el != null) {
                    if (!el.getMemberId().equals(ExtraContentFragment.getSelfNumber())) {
                        if ("start".equals(state)) {
                            actionBarView.typingMembers.add(el);
                            actionBarView.refreshTyping();
                        } else if ("stop".equals(state)) {
                            actionBarView.typingMembers.remove(el);
                            actionBarView.refreshTyping();
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The address comes from the parcelable EXTRA_URI, or failing that from EXTRA_URI_STRING
        // parsed as JSON.
        SipUri sipUri = getIntent().getParcelableExtra("EXTRA_URI");
        if (sipUri == null) {
            String uriString = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(uriString)) {
                sipUri = (SipUri) MyFirebaseMessagingService.PushHelpers.parseJson(uriString, SipUri.class);
            }
        }
        // If neither extra gives an address, a toast is shown and the activity finishes at once.
        if (sipUri == null) {
            Toast.makeText(this, "Cannot open GroupChatData without address", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        groupId = sipUri.getUser();
        // A cached thread is shown immediately, and a new empty thread stands in when nothing is
        // stored. Both are set before super.onCreate runs. fetchThreads is then given this
        // activity as its callback.
        thread = GroupChatThreadStore.getInstance().get(this, groupId);
        if (thread == null) {
            thread = new GroupChatThreadData(groupId);
        }
        thread.fetchThreads(this, true, true, this);
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        SipManager sipManager = (SipManager) VippieApplication.getSipManager();
        HashMap<String, String> typers = sipManager.messagesManager.typingStates;
        // typingStates maps a thread number to a typer's display name. The first member with that
        // exact display name is shown as typing.
        if (thread != null && !TextUtils.isEmpty(typers.get(thread.number))) {
            final GroupChatThreadData thread = this.thread;
            final String typerName = typers.get(thread.number);
            GroupChatMemberData el = null;
            for (Map.Entry<String, GroupChatMemberData> entry : thread.membersMap.entrySet()) {
                GroupChatMemberData member = entry.getValue();
                if (member.getDisplayName().equals(typerName)) {
                    el = member;
                    break;
                }
            }
            if (el != null) {
                actionBarView.typingMembers.add(el);
                actionBarView.refreshTyping();
            }
        }

        actionBarView.update(groupId, thread);
        // notifyForDescendants is false, so only changes to this group's exact notification URI
        // reach the observer.
        Uri.Builder builder = EventsContract.GroupChatNotification.GC_NOTIFICATION_URI.buildUpon();
        builder.appendPath(groupId);
        final ContentResolver contentResolver = getContentResolver();
        contentResolver.registerContentObserver(builder.build(), false, observer);
    }

    public class ChatNotificationObserver extends ContentObserver {
        public ChatNotificationObserver(Handler handler) {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChange, Uri uri) {
            final String TAG_P = "NotificationContentObserver.onChange: ";
            String debugMsg = TAG_P + uri;

            // Changes without a subtype query parameter are ignored. valueOf throws if the name is
            // not a SubType constant.
            String sameUri = uri.getQueryParameter("subtype");
            if (!TextUtils.isEmpty(sameUri)) {
                // sub types are matched by their position in SubType
                int ordinal = EventsContract.GroupChatNotification.SubType.valueOf(sameUri).ordinal();
                switch (ordinal) {
                    // data1 is checked here, and only "me" sets my status to LEFT, blocks input
                    // and rebuilds the menu.
                    case 1:
                        String member = uri.getQueryParameter("data1");
                        if (member.equals("me")) {
                            thread.setMyStatus(GroupChatMemberData.Status.LEFT);
                            getFragment().showBlockedBottomBar();
                            invalidateOptionsMenu();
                        }
                        break;
                    // These three ordinals all restore JOINED status: the normal input bar is
                    // shown, the blocked bar is hidden and the menu is rebuilt.
                    case 2:
                    case 5:
                    case 7:
                        thread.setMyStatus(GroupChatMemberData.Status.JOINED);
                        ExtraContentFragment fragment = getFragment();
                        fragment.bottomBarContainer.setVisibility(View.VISIBLE);
                        fragment.blockedBarContainer.setVisibility(View.GONE);
                        invalidateOptionsMenu();
                        break;
                    case 3:
                        // The toolbar title is set straight from data2 and thread.name is left as
                        // it was.
                        String name = uri.getQueryParameter("data2");
                        actionBarView.titleView.setText(name);
                        break;
                    case 4:
                        // Evicts the cached avatar so updateAvatar reloads it from storage.
                        evictAvatar();
                        actionBarView.updateAvatar(groupId, thread);
                        break;
                    case 10:
                        // Same effect as onError's handling: my status becomes DELETED and input
                        // is blocked.
                        thread.setMyStatus(GroupChatMemberData.Status.DELETED);
                        getFragment().showBlockedBottomBar();
                        invalidateOptionsMenu();
                        break;
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (thread != null && GroupChatMemberData.Status.JOINED.equals(thread.getMyStatus())) {
            getMenuInflater().inflate(R.menu.gc_call, menu);
        }
        // Returns true even when no items were added, so the menu can still be shown.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer that onCreate registered for this group's notification URI.
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_messages_leave: {
                // This reads the stored thread instead of the field. The leave dialog opens only
                // when my status there is JOINED, and it is widened to full screen width.
                GroupChatThreadData data = GroupChatThreadStore.getInstance().get(this, this.groupId);
                if (data != null) {
                    if (data.getMyStatus() == GroupChatMemberData.Status.JOINED) {
                        final GroupChatDeleteDialog dialog = new GroupChatDeleteDialog(this, data);
                        TwoButtonDialog.builder(this, dialog).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
                return true;
            }
            case R.id.gc_action_messages_settings: {
                if (thread != null) {
                    Intent i = GroupChatInfoActivity.createIntent(this, groupId);
                    startActivity(i);
                }
                return true;
            }
            case R.id.action_messages_delete: {
                // Soft-deletes the group row by setting deleted and sync to 1 where number equals
                // groupId. The row is kept and this screen stays open.
                ContentValues cv = new ContentValues();
                cv.put("deleted", 1);
                cv.put("sync", 1);
                Uri uri = EventsContract.GroupChatColumns.GROUP_CHAT_URI;
                getContentResolver().update(uri, cv, "number=?",
                        new String[]{groupId});
                return true;
            }
            // Same path as tapping the conference panel: it joins with the negated media flag and
            // finishes this activity.
            case R.id.gc_action_call_conference:
                Intent i = CallGroupChatActivity.createIntentForNumber(this, groupId, !mediaActive);
                startActivity(i);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SipManager sipManager = (SipManager) VippieApplication.getSipManager();
        // Listener registration spans onResume to onPause, so typing states only reach a visible
        // activity.
        sipManager.messagesManager.listeners.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SipManager sipManager = (SipManager) VippieApplication.getSipManager();
        sipManager.messagesManager.listeners.add(this);
    }

    @Override
    public void onError(int code) {
        // Only code 444 is handled. The thread is replaced by an empty one with the same number
        // and DELETED status and cached in the store, and input is blocked. Other codes are
        // ignored.
        if (code == 444) {
            if (thread != null) {
                final String number = thread.number;
                thread = new GroupChatThreadData(number, "", "", 0, null);
                thread.setMyStatus(GroupChatMemberData.Status.DELETED);
                GroupChatThreadStore.getInstance().put(this, thread.number, thread);
            }
            getFragment().showBlockedBottomBar();
            invalidateOptionsMenu();
        }
    }

    @Override
    public String getScreenTitle() {
        // Uses the thread name when it is set, otherwise the default group chat title.
        if (thread != null && !StringUtils.isEmpty(thread.name)) {
            return thread.name;
        }
        return getString(R.string.gc_activity_title);
    }
}

/*
 * Receives Firebase Cloud Messaging pushes and turns call pushes into call screens and
 * notifications. onMessageReceived starts the sync services and cleanup for every message, then
 * branches on the payload's key entry. An incoming-call push becomes a full-screen notification
 * with accept and decline buttons on API 28 and above, or a direct activity start below that. A
 * missed-call push cancels that caller's notification and tells an open call screen to finish, and
 * any other push schedules an events sync. The static counter and number-to-id map are shared by
 * these branches and the button receivers.
 */
package unique.packagename.service.cloud;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import common.http.HttpRequestSender;

import com.callmama.rcs.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jalvatra.sip.SipUri;

import lib.voip.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.cleanup.EventCleanupHelper;
import app.core.features.policies.PoliciesTable;
import app.settings.callbacks.AppSettings;
import events.sync.ConnectivitySyncService;
import events.sync.EventsSyncService;
import app.callutil.AppInfo;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.DeepLinksHandler.LinkActions;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Keys read from the push data map: key selects the message type, cl holds the caller address,
     * ci the caller identity and ct the call option type.
     */
    private static final String MISSED_CALLS_KEY = "mc";
    private static final String INCOMING_CALL_KEY = "ic";
    private static final String KEY_PARAM = "key";
    private static final String CALLER_NUMBER = "cl";
    private static final String CALLER_IDENTITY = "ci";
    private static final String CALL_OPTION_TYPE = "ct";
    /**
     * Prefix that buildSipUri strips from a caller address, setting paid on the resulting SipUri
     * when it is found.
     */
    private static final String ACTION_INTERNAL_CALL = "#int#";

    /**
     * Incremented before each incoming-call notification, so the first id handed out is 10000001;
     * ids are only taken on API 28 and above.
     */
    public static int notificationIdCounter = 10000000;
    /**
     * Maps a caller's normalized number to the id of its incoming-call notification so a later
     * missed-call push can cancel it; a second call from the same number overwrites the earlier
     * id.
     */
    public static HashMap<String, Integer> activeCallNotificationIds = new HashMap<>();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        int priority = remoteMessage.getPriority();
        int originalPriority = remoteMessage.getOriginalPriority();
        Log.i("push_debug", "Message received | from="
                + remoteMessage.getFrom()
                + " | priority=" + priority
                + " | originalPriority=" + originalPriority
        );

        Map<String, String> data = remoteMessage.getData();

        StringBuilder payloadBuilder = new StringBuilder();
        for (HashMap.Entry<String, String> entry : data.entrySet()) {
            payloadBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
        }
        payloadBuilder.toString();

        // Runs for every push before its type is examined, including pushes that only schedule a
        // sync further down.
        EventsSyncService.start(MyFirebaseMessagingService.this);
        ConnectivitySyncService.start(getApplicationContext());
        EventCleanupHelper.cleanup(getApplicationContext());

        boolean missedCallPushNotification = false;
        boolean incomingCallPushNotification = false;

        // A payload without a key entry gives null, which matches neither type and falls through
        // to the sync scheduling branch.
        String messageTypeKey = data.get(KEY_PARAM);

        if (INCOMING_CALL_KEY.equals(messageTypeKey)) {
            incomingCallPushNotification = true;
        } else if (MISSED_CALLS_KEY.equals(messageTypeKey)) {
            missedCallPushNotification = true;
        }

        if (incomingCallPushNotification) {
            String ci = data.get(CALLER_IDENTITY);
            // buildSipUri calls startsWith on the cl entry directly, so incoming-call pushes are
            // expected to carry it.
            SipUri callerSipUri = buildSipUri(data);
            String callOptionType = data.get(CALL_OPTION_TYPE);
            // Only the exact value v marks a video call; any other or missing ct value is treated
            // as voice.
            boolean isVideo = "v".equals(callOptionType);

            Intent incomingCallIntent = new Intent(this, CallActivity.getIncomingCallClass());
            int intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION;

            incomingCallIntent.setFlags(intentFlags);
            Boolean external = callerSipUri.paid;
            String displayName = callerSipUri.displayName;
            String normalizedNumber = callerSipUri.getNormalizedNumber();
            String user = callerSipUri.getUser();
            incomingCallIntent.putExtra("EXTRA_CALL_HOST", callerSipUri.host);
            incomingCallIntent.putExtra("EXTRA_CALL_EXTERNAL", external);
            incomingCallIntent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
            incomingCallIntent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
            incomingCallIntent.putExtra("EXTRA_CALL_USER", user);
            incomingCallIntent.putExtra("EXTRA_CALL_TYPE", 2);
            incomingCallIntent.putExtra("calling.push.header", ci);
            incomingCallIntent.putExtra("EXTRA_CALL_VIDEO", isVideo);

            // On API 28 and above the call is shown as a notification whose full-screen intent
            // opens the call screen; below that the activity is started straight from the service.
            if (Build.VERSION.SDK_INT >= 28) {
                NotificationManager mNotificationManager;

                if (Build.VERSION.SDK_INT >= 26) {
                    mNotificationManager = getSystemService(NotificationManager.class);

                    String mChannelId = "channelId2";

                    // Drop the old channel before creating it again
                    if (mNotificationManager.getNotificationChannel(mChannelId) != null) {
                        // Recreating is needed because an existing channel keeps the sound it was
                        // created with, so this caller's ringtone would otherwise be ignored.
                        mNotificationManager.deleteNotificationChannel(mChannelId);
                    }

                    // Look up the caller's ringtone policy
                    PoliciesTable pm = new PoliciesTable();
                    Policy policy = pm.getPolicy(callerSipUri.getUser(), 0);

                    // A muted caller's channel has no sound; otherwise the caller's own or the
                    // global ringtone
                    Uri ringtoneUri = null;
                    if (!policy.isMuted()) {
                        if (policy.enableCustomNotification) {
                            ringtoneUri = policy.getCallRingtone();
                        } else {
                            // The global ringtone comes from the policy stored under the
                            // settings_global key.
                            ringtoneUri = pm.getPolicy("settings_global", 0).getCallRingtone();
                        }
                    }

                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    {
                        NotificationChannel mChannel = new NotificationChannel(
                                mChannelId, "Ringbell.example", NotificationManager.IMPORTANCE_HIGH);
                        // Public lockscreen visibility together with high importance lets the call
                        // alert appear on a locked screen and as a heads-up.
                        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        mChannel.setDescription("Incoming call");
                        mChannel.setSound(ringtoneUri, attributes);
                        mChannel.enableVibration(true);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(0xff888888);
                        mChannel.setVibrationPattern(new long[]{200, 0, 200, 0, 500, 0});

                        // Register the new channel with the NotificationManager for the app
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                }

                // Prepare the content
                RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_incoming_call);
                // The display name from buildSipUri, possibly with a prepended +, is the only text
                // set in the custom layout.
                customView.setTextViewText(R.id.textViewContactName, displayName);

                // Prepare the "content intent"
                int notificationId = ++notificationIdCounter;

                // Recorded under the normalized number so the missed-call branch can find and
                // cancel this notification later.
                activeCallNotificationIds.put(normalizedNumber, notificationId);
                // Reads the counter just incremented, so this extra equals notificationId and
                // matches the id passed to notify below.
                incomingCallIntent.putExtra("EXTRA_NOTIFICATION_ID", notificationIdCounter);

                // The notification id as request code gives each incoming-call notification its own
                // PendingIntent, so a newer call's extras do not replace those of an older one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, incomingCallIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Prepare the PendingIntents for the notification buttons
                Intent intentReject = new Intent(this, IncomingPushCallDecliner.class);
                // IncomingPushCallDecliner cancels the notification by this id.
                intentReject.putExtra("EXTRA_NOTIFICATION_ID", notificationIdCounter);
                // Accept and decline target different receivers, so both can use the notification
                // id as request code without replacing each other.
                customView.setOnClickPendingIntent(R.id.buttonDecline,
                        PendingIntent.getBroadcast(this, notificationId, intentReject, PendingIntent.FLAG_UPDATE_CURRENT));

                Intent intentAccept = new Intent(this, IncomingPushCallAccepter.class);
                // Copies all call extras into the accept broadcast; IncomingPushCallAccepter
                // forwards them to the call activity, so the screen gets the same data as from the
                // content intent, plus EXTRA_CALL_ACCEPTED.
                intentAccept.putExtras(incomingCallIntent);
                intentAccept.putExtra("EXTRA_NOTIFICATION_ID", notificationIdCounter);
                intentAccept.putExtra("EXTRA_CALL_ACCEPTED", true);
                customView.setOnClickPendingIntent(R.id.buttonAccept,
                        PendingIntent.getBroadcast(this, notificationId, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT));

                // Finally, prepare the notification for the notification manager
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, "channelId2");
                // The builder uses channelId2, the channel recreated above, so that channel's
                // sound and importance apply to this notification.
                b.setSmallIcon(android.R.drawable.sym_def_app_icon);
                b.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                // Custom content view
                b.setCustomContentView(customView);
                b.setAutoCancel(true);
                b.setPriority(NotificationCompat.PRIORITY_HIGH);
                // provide category hint
                b.setCategory("call");
                // Ongoing stops the user from swiping the call away; it goes through cancel by id
                // in the button receivers or the missed-call branch.
                b.setOngoing(true);
                b.setOnlyAlertOnce(false);
                // Set the content intent
                b.setContentIntent(pendingIntent);
                // The same PendingIntent serves as the full-screen intent, so the system can open
                // the call screen directly when the device is locked.
                b.setFullScreenIntent(pendingIntent, true);
                // Build the notification from the builder
                Notification incomingCallNotification = b.build();
                // Adds FLAG_INSISTENT to the flags the builder set, which repeats the sound until
                // the notification is cancelled or opened.
                incomingCallNotification.flags |= Notification.FLAG_INSISTENT;

                {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    // Uses the counter value, equal to notificationId, which is the id stored in
                    // the map and in both button intents.
                    final int id = notificationIdCounter;
                    notificationManager.notify(id, incomingCallNotification);
                }
            } else {
                // Below API 28 no notification or map entry is created, so a later missed-call
                // push for this caller finds nothing to cancel.
                startActivity(incomingCallIntent);
            }
        } else {
            if (MISSED_CALLS_KEY.equals(messageTypeKey)) {
                missedCallPushNotification = true;
            }

            if (missedCallPushNotification) {

                NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(this);
                // With a caller number, the caller's own notification id is looked up. Without
                // one, the counter is read without incrementing it.
                int id = notificationIdCounter;
                if (data.get(CALLER_NUMBER) != null) {
                    // remove rather than get, so each stored id is cancelled once; for example an
                    // incoming push stores 10000001 for a number, and the missed-call push for
                    // that number removes and cancels it. An unknown number gives -1 and nothing
                    // is cancelled.
                    Integer mappedId = activeCallNotificationIds.remove(buildSipUri(data).getNormalizedNumber());
                    id = mappedId != null ? mappedId : -1;
                }

                if (id >= 0) {
                    notificationHelper.cancel(id);
                }

                // if the Call screen is on, we must tell it to finish.
                if (CallActivity.getActiveCallClass() != null) {
                    // The finish intent repeats the caller fields of the incoming-call intent and
                    // adds EXTRA_END_PUSH_CALL set to true; CLEAR_TOP brings an existing call
                    // screen forward instead of stacking a new one.
                    Intent finishCallIntent = new Intent(getApplicationContext(), CallActivity.getActiveCallClass());
                    finishCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    SipUri callerSipUri = buildSipUri(data);
                    Boolean external = callerSipUri.paid;
                    String displayName = callerSipUri.displayName;
                    String normalizedNumber = callerSipUri.getNormalizedNumber();
                    String user = callerSipUri.getUser();
                    finishCallIntent.putExtra("EXTRA_CALL_HOST", callerSipUri.host);
                    finishCallIntent.putExtra("EXTRA_CALL_EXTERNAL", external);
                    finishCallIntent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
                    finishCallIntent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
                    finishCallIntent.putExtra("EXTRA_CALL_USER", user);
                    finishCallIntent.putExtra("EXTRA_END_PUSH_CALL", true);
                    startActivity(finishCallIntent);
                }
            } else {
                // Pushes of neither call type only schedule a sync through the second sync
                // service.
                events.sync2.EventsSyncService.scheduleSync(getApplicationContext());
            }
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // Each refreshed registration token is passed to HttpRequestSender.send straight away.
        HttpRequestSender.send(true, null, newToken, "");
    }

    public final SipUri buildSipUri(Map<String, String> data) {
        // Expects cl to be present, since startsWith is called on it directly.
        String address = data.get(CALLER_NUMBER);

        boolean bExternal = false;
        if (address.startsWith(ACTION_INTERNAL_CALL)) {
            // replace removes every occurrence of the prefix, not only the leading one; for
            // example #int#123 becomes 123 with paid set true.
            address = address.replace(ACTION_INTERNAL_CALL, "");

            bExternal = true;
        }

        String callerDispName = data.get("cdn");

        // isNotEmptyText accepts only names starting with int, so a + is prepended only to such
        // names; for example int5 becomes +int5.
        if (PushHelpers.isNotEmptyText(callerDispName)
                && !callerDispName.startsWith("+")) {

            callerDispName = "+" + callerDispName;
        }

        // The host always comes from the current account's domain, never from the push payload.
        String host = ((AppSettings) VippieApplication.getAccount()).getDomain();
        SipUri uri = new SipUri(address, host, callerDispName, "");
        String fmt = "call push info address:%s callerDispName:%s uri:%s";
        String.format(fmt, address, callerDispName, uri);
        // paid is set after construction and is true exactly when the internal-call prefix was
        // stripped.
        uri.paid = bExternal;
        return uri;
    }

    /**
     * Broadcast receiver to handle the "button press" actions on the Notification.
     */
    public static class IncomingPushCallDecliner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
            // A missing extra gives -1, so nothing is cancelled; cancelling happens only on API 28
            // and above, the only branch that posts these notifications.
            if (id >= 0) {
                if (Build.VERSION.SDK_INT >= 28) {
                    NotificationManager n = context.getSystemService(NotificationManager.class);
                    n.cancel(id);
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle the "button press" actions on the Notification.
     */
    public static class IncomingPushCallAccepter extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
            if (id >= 0) {
                // Below API 28 the broadcast does nothing, since these notifications are only
                // posted there.
                if (Build.VERSION.SDK_INT >= 28) {
                    NotificationManager n = context.getSystemService(NotificationManager.class);
                    n.cancel(id);

                    Intent appLauncher = new Intent(context, CallActivity.getIncomingCallClass());
                    int intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                    appLauncher.setFlags(intentFlags);
                    // Forwards every extra of the broadcast: the incoming-call extras copied in
                    // onMessageReceived plus EXTRA_CALL_ACCEPTED and the notification id.
                    appLauncher.putExtras(intent);
                    context.startActivity(appLauncher);
                }
            }
        }
    }

    public static class PushHelpers {

        public static String stripKnownPrefix(String number) {
            if (!TextUtils.isEmpty(number)) {
                // The first account name in list order that prefixes the number is removed; for
                // example with an account name sip, sip123 becomes 123. Null, empty or unmatched
                // numbers come back unchanged.
                for (String accName : AppInfo.instance.accountNames) {
                    if (number.startsWith(accName)) {
                        return number.substring(accName.length());
                    }
                }
            }

            return number;
        }

        public static Object parseJson(String json, Class<?> objectClass) {
            Object result = null;
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();

            try {
                // Malformed JSON is swallowed and null is returned, so callers must check the
                // result for null.
                result = gson.fromJson(json, objectClass);
            } catch (JsonSyntaxException ex) {
                // The response is not even JSON
            }
            return result;
        }

        public static String formatDuration(long milliSeconds) {
            String finalTimerString = "";
            String secondsString = "";

            // Convert total duration into time
            int hours = (int) (milliSeconds / (1000 * 60 * 60));
            int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
            int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

            // Add hours if there
            if (hours > 0) {
                finalTimerString = hours + ":";
            }

            // Prepending 0 to Seconds if it is one digit
            if (seconds < 10) {
                secondsString = "0" + seconds;
            } else {
                secondsString = "" + seconds;
            }
            finalTimerString = finalTimerString + minutes + ":" + secondsString;

            // return timer string
            return finalTimerString;
        }

        public static int validateUsername(String username) {
            // A leading digit is rejected first, for example 1abc. The second pattern needs a
            // leading letter and allows a single dot or underscore only between letters or digits,
            // so a.b_c passes but a..b or abc_ fails. Names that pass but are shorter than six
            // characters are reported as too short.
            if (username.matches("^[0-9]{1,}\\w*")) {
                return R.string.set_username_msg_username_can_t_start_with_number;
            } else {
                if (username.matches("^[a-zA-Z]([\\._]?[a-zA-Z0-9])*")) {

                    if (!isAtLeastSixChars(username)) {
                        return R.string.set_username_msg_username_is_to_short;
                    }
                } else {
                    return R.string.set_username_msg_only_letters_and_numbers;
                }
            }
            return R.string.set_username_msg_username_correct;
        }

        public static final boolean isValidEmail(String target) {
            if (TextUtils.isEmpty(target)) {
                return false;
            } else {
                // Null or empty input gives false without running the pattern.
                return Patterns.EMAIL_ADDRESS.matcher(target).matches();
            }
        }

        public static boolean isAtLeastSixChars(String password) {
            return (password.length() >= 6);
        }

        public static boolean isBlankText(String inputtedText) {
            // Null or whitespace-only text counts as blank.
            return inputtedText == null || inputtedText.trim().equals("");
        }

        public static boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
            // No active network gives false, as does one that is present but not connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        public static boolean handleDeepLink(Activity activity, Intent intent) {
            String action = intent.getAction();
            Uri data = intent.getData();

            String uriReceivedMsg = "uri received: " + data;

            // Both an action and a data URI are required; otherwise false is returned without
            // trying any link.
            if (action != null && data != null) {
                // Removes the custom scheme prefix so the rest can be compared with each link
                // name. The first LinkActions value in declaration order whose name starts the
                // path is executed, so a name that is a prefix of another wins when it is declared
                // earlier.
                String path = data.toString().replace("vippie://", "");

                for (LinkActions link : LinkActions.values()) {
                    String deepLinkName = link.getName();
                    if (path.startsWith(deepLinkName)) {
                        link.execute(activity, path);
                        return true;
                    }
                }
            }
            return false;
        }

        public static boolean isNotEmptyText(String text) {
            boolean canEvaluate = !TextUtils.isEmpty(text);

            // try for internal URI
            String check = "int";
            String exclude = "";
            // With check set to int, the result is true exactly when the text is non-empty and
            // starts with int; for example int42 gives true and 42 gives false.
            if (canEvaluate) {
                boolean evaluation;
                if (!TextUtils.isEmpty(check)) {
                    evaluation = text.startsWith(check);
                } else if (!TextUtils.isEmpty(exclude)) {
                    evaluation = !text.startsWith(exclude);
                } else
                    evaluation = false;

                return evaluation;
            }

            return false;
        }

        public static boolean isShareIntent(Intent intent) {
            String action = intent.getAction();
            String type = intent.getType();

            // True for both the single and the multiple share action.
            return Intent.ACTION_SEND.equals(action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals(action);
        }

        public static void copyShareIntent(Intent fromIntent, Intent toIntent) {
            String action = fromIntent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_SEND)) {
                    // A single share copies the stream URI; only when there is none is the plain
                    // text extra copied instead.
                    Uri uri = fromIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    toIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    String uriShareFmt = "ShareActionHelper: uri: %s";
                    String fmtUri = String.format(uriShareFmt, uri);
                    AppLog.log.debug(fmtUri);

                    // support text only
                    if (uri == null) {
                        String stringShareFmt = "ShareActionHelper: string: %s";
                        String text = fromIntent.getExtras().getString(Intent.EXTRA_TEXT);
                        toIntent.putExtra(Intent.EXTRA_TEXT, text);
                        String fmtText = String.format(stringShareFmt, text);
                        AppLog.log.debug(fmtText);
                    }

                } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    ArrayList<Parcelable> list = fromIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                    toIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                }
            }
            // Type and action are copied in every case, including a null action.
            toIntent.setType(fromIntent.getType());
            toIntent.setAction(action);
        }

        public static int dpToPx(Context context, int dp) {
            float density = context.getResources().getDisplayMetrics().densityDpi;
            // densityDpi / 160 is the scale from dp to pixels; for example 10 dp at 480 dpi gives
            // 30 px, with any fraction truncated by the cast.
            return (int) ((float) dp * (density / 160f));
        }

        public static float calcItemWidth(AppCompatActivity activity, int itemCount) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = activity.getResources().getDisplayMetrics().density;
            // Works in dp: screen width minus two margins per item, divided by the count, then
            // capped at the recycler height. For example 360 dp, an 8 dp margin and 3 items give
            // (360 - 48) / 3 = 104, which becomes 96 if the recycler is 96 dp tall.
            float dpWidth = outMetrics.widthPixels / density;

            float demoItemWidth = dpWidth;

            float totalMargin = activity.getResources().getDimension(R.dimen.recycler_margin) / density * itemCount * 2;

            demoItemWidth -= totalMargin;
            demoItemWidth /= itemCount;

            // Limit the item width to the recycler height
            float maxDemoItemHeight = activity.getResources().getDimension(R.dimen.recycler_height) / density;

            demoItemWidth = demoItemWidth > maxDemoItemHeight ? maxDemoItemHeight : demoItemWidth;

            return demoItemWidth;
        }
    }
}

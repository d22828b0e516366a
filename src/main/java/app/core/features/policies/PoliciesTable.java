package app.core.features.policies;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * The "policies" table: one row per chat (identifier and type, 0 for a single chat and 1 for a
 * group chat) holding its notification, mute and background settings. The global defaults are
 * kept under the identifier "settings_global".
 */
public class PoliciesTable {

    public static final String TABLE = "policies";

    public static final String IDENTIFIER = "identifier";
    public static final String TYPE = "type";
    public static final String ENABLE_CUSTOM = "enable_custom";
    public static final String MESSAGE_RINGTONE = "message_ringtone";
    public static final String MESSAGE_VIBRATE = "message_vibrate";
    public static final String MESSAGE_POPUP = "message_popup";
    public static final String MESSAGE_LIGHT = "message_light";
    public static final String CALL_RINGTONE = "call_ringtone";
    public static final String CALL_VIBRATE = "call_vibrate";
    public static final String SAVE_MEDIA = "save_media";
    public static final String MUTE_DATE = "mute_date";
    public static final String MUTE_PERIOD = "mute_period";
    public static final String MESSAGE_NOTIFICATION_ID = "message_notification_id";
    public static final String VOICEMAIL_NOTIFICATION_ID = "voicemail_notification_id";
    public static final String SHOW_NOTIFICATIONS = "show_notifications";
    public static final String BACKGROUND_IMAGE = "background_image";

    private static Helper helper;

    public final SQLiteDatabase database;

    public PoliciesTable() {
        this(VippieApplication.instance);
    }

    public PoliciesTable(Context context) {
        database = getHelper(context).getWritableDatabase();
    }

    private static synchronized Helper getHelper(Context context) {
        if (helper == null) {
            helper = new Helper(context.getApplicationContext());
        }
        return helper;
    }

    /**
     * The row of one chat. Policy.save() passes no selection arguments, so the identifier goes in
     * as an escaped SQL literal.
     */
    public String whereClause(String identifier, int type) {
        return IDENTIFIER + " = " + DatabaseUtils.sqlEscapeString(identifier == null ? "" : identifier)
                + " AND " + TYPE + " = " + type;
    }

    public ContentValues toContentValues(Policy policy) {
        ContentValues values = new ContentValues();
        values.put(IDENTIFIER, policy.identifier);
        values.put(TYPE, policy.type);
        values.put(ENABLE_CUSTOM, policy.enableCustomNotification ? 1 : 0);
        values.put(MESSAGE_RINGTONE, policy.messageRingtone);
        values.put(MESSAGE_VIBRATE, policy.messageVibrateType.ordinal());
        values.put(MESSAGE_POPUP, policy.messagePopupNotificationType.ordinal());
        values.put(MESSAGE_LIGHT, policy.messageLightColorHexString);
        values.put(CALL_RINGTONE, policy.callRingtone);
        values.put(CALL_VIBRATE, policy.callVibrate.ordinal());
        values.put(SAVE_MEDIA, policy.saveIncomingMedia ? 1 : 0);
        values.put(MUTE_DATE, policy.muteDate.getTime());
        values.put(MUTE_PERIOD, policy.muteDatePeriod);
        values.put(MESSAGE_NOTIFICATION_ID, policy.messageNotificationId);
        values.put(VOICEMAIL_NOTIFICATION_ID, policy.voicemailNotificationId);
        values.put(SHOW_NOTIFICATIONS, policy.showNotifications ? 1 : 0);
        values.put(BACKGROUND_IMAGE, policy.backgroundImage);
        return values;
    }

    /**
     * The stored policy of a chat, or a new one with the defaults (wasWritten false) when the
     * chat has none yet.
     */
    public Policy getPolicy(String identifier, int type) {
        Policy policy = new Policy(identifier, type);
        Cursor cursor = database.query(TABLE, null, IDENTIFIER + " = ? AND " + TYPE + " = ?",
                new String[]{identifier == null ? "" : identifier, String.valueOf(type)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                read(cursor, policy);
            }
        } finally {
            cursor.close();
        }
        return policy;
    }

    public Policy getPolicy(Policy.FetchValues values) {
        return getPolicy(values.identifier, values.type);
    }

    private static void read(Cursor cursor, Policy policy) {
        policy.enableCustomNotification = getInt(cursor, ENABLE_CUSTOM) != 0;
        policy.messageRingtone = getString(cursor, MESSAGE_RINGTONE);
        policy.messageVibrateType = VibrationPreference.fromValue(getInt(cursor, MESSAGE_VIBRATE));
        policy.messagePopupNotificationType = PopupNotificationPreference.fromValue(getInt(cursor, MESSAGE_POPUP));
        policy.messageLightColorHexString = getString(cursor, MESSAGE_LIGHT);
        policy.callRingtone = getString(cursor, CALL_RINGTONE);
        policy.callVibrate = VibrationPreference.fromValue(getInt(cursor, CALL_VIBRATE));
        policy.saveIncomingMedia = getInt(cursor, SAVE_MEDIA) != 0;
        policy.muteDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MUTE_DATE)));
        policy.muteDatePeriod = getInt(cursor, MUTE_PERIOD);
        policy.messageNotificationId = getString(cursor, MESSAGE_NOTIFICATION_ID);
        policy.voicemailNotificationId = getString(cursor, VOICEMAIL_NOTIFICATION_ID);
        policy.showNotifications = getInt(cursor, SHOW_NOTIFICATIONS) != 0;
        policy.backgroundImage = getString(cursor, BACKGROUND_IMAGE);
        policy.wasWritten = true;
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    /** Opens policies.db and creates the table on first use. */
    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "policies.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + IDENTIFIER + " TEXT NOT NULL,"
                    + TYPE + " INTEGER DEFAULT 0,"
                    + ENABLE_CUSTOM + " INTEGER DEFAULT 0,"
                    + MESSAGE_RINGTONE + " TEXT,"
                    + MESSAGE_VIBRATE + " INTEGER DEFAULT 1,"
                    + MESSAGE_POPUP + " INTEGER DEFAULT 0,"
                    + MESSAGE_LIGHT + " TEXT,"
                    + CALL_RINGTONE + " TEXT,"
                    + CALL_VIBRATE + " INTEGER DEFAULT 1,"
                    + SAVE_MEDIA + " INTEGER DEFAULT 0,"
                    + MUTE_DATE + " INTEGER DEFAULT -1,"
                    + MUTE_PERIOD + " INTEGER DEFAULT 0,"
                    + MESSAGE_NOTIFICATION_ID + " TEXT,"
                    + VOICEMAIL_NOTIFICATION_ID + " TEXT,"
                    + SHOW_NOTIFICATIONS + " INTEGER DEFAULT 1,"
                    + BACKGROUND_IMAGE + " TEXT,"
                    + "UNIQUE (" + IDENTIFIER + ", " + TYPE + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}

/*
 * Keeps one set of notification, ringtone, mute and background-image settings for an identifier
 * and an int type, and writes it to the "policies" table. Fields start at defaults: the system
 * default ringtone and notification URIs, a white light and no mute. Mute is held as a date, with
 * Date(-1) meaning none, and isMuted and shouldShowNotifications clear it once that date has
 * passed. save inserts on its first call and afterwards updates the row matched by identifier and
 * type, using wasWritten to choose. FetchValues carries just the identifier and type through a
 * Parcel.
 */
package unique.packagename.features.policies;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.core.features.policies.PoliciesTable;
import com.nostra13.universalimageloader.core.ImageLoader;
import lib.voip.log.AppLog;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.util.imageloader.AppImageLoader;

public class Policy {

    /**
     * Keys 1, 2 and 3 map to 0 and key 4 maps to 1; any other key is absent, so get returns null.
     */
    public static final Map<Integer, Integer> typeMap = new HashMap<>();

    static {
        typeMap.put(3, 0);
        typeMap.put(2, 0);
        typeMap.put(4, 1);
        typeMap.put(1, 0);
    }

    /**
     * Both defaults are resolved once, when the class loads; an empty ringtone string instead
     * makes the getters below return null.
     */
    public static final String defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    public static final String defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            .toString();

    public static final int[] typeValues = new int[]{0, 1, 2};

    public String identifier;
    public int type;

    /*
     * Notifications
     */
    public boolean enableCustomNotification = false;

    public String messageRingtone = defaultNotificationUri;
    public VibrationPreference.Type messageVibrateType = VibrationPreference.Type.TYPE_DEFAULT;
    public PopupNotificationPreference.Type messagePopupNotificationType = PopupNotificationPreference.Type.TYPE_NO_POPUP;
    public String messageLightColorHexString = "#ffffff";

    public String callRingtone = defaultRingtoneUri;
    public VibrationPreference.Type callVibrate = VibrationPreference.Type.TYPE_DEFAULT;

    public boolean saveIncomingMedia = false;

    /**
     * Date(-1) marks no mute: isMuted tests getTime() > -1, and resetMute puts this value back.
     */
    public Date muteDate = new Date(-1);
    public int muteDatePeriod = 0;

    /**
     * Both ids start empty, so their setters accept the first non-empty value; later calls keep
     * the id already held.
     */
    public String messageNotificationId = "";
    public String voicemailNotificationId = "";

    // Show the notification? default is yes.
    public boolean showNotifications = true;

    public String backgroundImage = "";

    /**
     * Stays false until save first runs and decides between insert and update, so a Policy whose
     * row already exists must have this set to true or save takes the insert branch.
     */
    public boolean wasWritten = false;

    public Policy(String identifier, int type) {
        this.identifier = identifier;
        this.type = type;
    }

    public Uri getMessageRingtone() {
        return toUri(messageRingtone);
    }

    public Uri getCallRingtone() {
        return toUri(callRingtone);
    }

    /**
     * Null and empty strings both give null instead of a parsed Uri, so callers must handle a null
     * ringtone.
     */
    public final Uri toUri(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        return Uri.parse(string);
    }

    /**
     * Opens or extends the group chain. An empty id becomes ":::Groups:::1"; otherwise the number
     * after the last ':' is incremented and a new segment is appended, so "vm:::Groups:::1"
     * becomes "vm:::Groups:::1:::Groups:::2".
     */
    public void addVoicemailGroup() {
        if (TextUtils.isEmpty(voicemailNotificationId)) {
            voicemailNotificationId = new StringBuilder().append(voicemailNotificationId).append(":::").append("Groups")
                    .append(":::").append(1).toString();
        } else {
            int nbOfGroup = voicemailNotificationId.lastIndexOf(":");
            // If the text after the last ':' is not a number, parseLong throws
            // NumberFormatException.
            long groupId = Long.parseLong(voicemailNotificationId.substring(nbOfGroup + 1));
            groupId++;
            voicemailNotificationId = voicemailNotificationId + ":::" + "Groups" + ":::" + groupId;
        }
    }

    /**
     * Only a real mute date (time above -1) is checked. Once now is no longer before it, the mute
     * is cleared and saved so the stored row agrees.
     */
    public boolean isMuted() {
        boolean mute = false;
        if (muteDate.getTime() > -1L) {
            mute = Calendar.getInstance().getTime().before(muteDate);

            if (!mute) {
                /* If the date has elapsed reset mute to defaults */
                resetMute();
                save();
            }
        }

        return mute;
    }

    /**
     * Unlike isMuted, this does not test for the Date(-1) marker: with no mute set, now is after
     * it, so resetMute runs and the result is always true. The reset here changes memory only and
     * is not saved.
     */
    public boolean shouldShowNotifications() {
        if (!Calendar.getInstance()
                .getTime()
                .before(muteDate))
            /* If the date has elapsed reset mute to defaults */
            resetMute();

        return showNotifications;
    }

    /**
     * Clears both parts of a mute together; callers decide whether to save.
     */
    public void resetMute() {
        muteDate = new Date(-1);
        showNotifications = true;
    }

    public void save() {
        PoliciesTable policies = new PoliciesTable();

        if (wasWritten) {
            String where = policies.whereClause(identifier, type);
            policies.database.update("policies", policies.toContentValues(this), where, null);
        } else {
            // The flag is set whatever insert returns, so every later call takes the update
            // branch.
            wasWritten = true;

            policies.database.insert("policies", null, policies.toContentValues(this));
        }
    }

    /**
     * Accepts text only while no id is held. Text already in the ":::" form is kept as it is, and
     * plain text gets a first group, so "vm" becomes "vm:::Groups:::1".
     */
    public void setVoicemailNotificationId(String text) {
        if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(voicemailNotificationId)) {
            if (text.contains(":::")) {
                voicemailNotificationId = text;
            } else {
                voicemailNotificationId = text + ":::" + "Groups" + ":::" + 1;
            }
        }
    }

    /**
     * Same rule as the voicemail setter but with a "Chats" segment, so "msg" becomes
     * "msg:::Chats:::1".
     */
    public void setMessageNotificationId(String text) {
        if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(messageNotificationId)) {
            if (text.contains(":::")) {
                messageNotificationId = text;
            } else {
                messageNotificationId = text + ":::" + "Chats" + ":::" + 1;
            }
        }
    }

    /**
     * Returns the parsed ARGB int, or null after logging when Color.parseColor rejects the string;
     * the default "#ffffff" parses to opaque white.
     */
    public Integer getMessageLightColor() {
        try {
            return Color.parseColor(messageLightColorHexString);
        } catch (IllegalArgumentException e) {
            AppLog.instance.logError("Policy error getMessageLightColor: ", e);
        }
        return null;
    }

    /**
     * With deleteOld, the previous image's file is removed from the disk cache, and its bitmap is
     * recycled and dropped from the memory cache. All of this must run before the assignment,
     * because the old key is read from the field.
     */
    public void setBackgroundImage(String backgroundImage, boolean deleteOld) {
        String msg = "Policy setBackgroundImage: " + backgroundImage;
        AppLog.instance.log(msg);

        if (deleteOld) {
            ImageLoader imageLoader = AppImageLoader.getInstance();
            File old = imageLoader.getDiskCache().get(this.backgroundImage);

            if (old.exists()) {
                old.delete();
            }

            Bitmap b = AppImageLoader.getInstance().getMemoryCache().get(this.backgroundImage);
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }

            AppImageLoader.getInstance().getMemoryCache().remove(this.backgroundImage);
        }

        this.backgroundImage = backgroundImage;
    }

    public String getBackgroundImage() {
        String msg = "Policy getBackgroundImage: " + backgroundImage;
        AppLog.instance.log(msg);

        return backgroundImage;
    }

    /**
     * Enum fields are written as ordinals, not names.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Policy{");
        sb.append("mIdentify='")
                .append(identifier)
                .append('\'');
        sb.append(", mType=")
                .append(type);
        sb.append(", mEnableCustomNotification=")
                .append(enableCustomNotification);
        sb.append(", mMessageRingtone='")
                .append(messageRingtone)
                .append('\'');
        sb.append(", mMessageVibrateType=")
                .append(messageVibrateType.ordinal());
        sb.append(", mMessagePopupNotificationType=")
                .append(messagePopupNotificationType.ordinal());
        sb.append(", mMessageLightColorHexString=")
                .append(messageLightColorHexString);
        sb.append(", mCallRingtone='")
                .append(callRingtone)
                .append('\'');
        sb.append(", mCallVibrate=")
                .append(callVibrate.ordinal());
        sb.append(", mSaveIncomingMedia=")
                .append(saveIncomingMedia);
        sb.append(", mMuteDate=")
                .append(muteDate);
        sb.append(", mMuteDatePeriod=")
                .append(muteDatePeriod);
        sb.append(", mShowNotifications=")
                .append(showNotifications);
        sb.append(", mBackgroundImage='")
                .append(backgroundImage)
                .append('\'');
        sb.append(", wasWritten=")
                .append(wasWritten);
        sb.append(", mMessageNotifcationId=")
                .append(messageNotificationId);
        sb.append(", mVoicemailNotificationId=")
                .append(voicemailNotificationId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Parcelable key of a policy, made of the identifier and type only.
     */
    public static class FetchValues implements Parcelable {

        public static final Parcelable.Creator<Policy.FetchValues> CREATOR = new Parcelable.Creator<Policy.FetchValues>() {
            @Override
            public Policy.FetchValues createFromParcel(Parcel source) {
                return new Policy.FetchValues(source);
            }

            @Override
            public Policy.FetchValues[] newArray(int size) {
                return new Policy.FetchValues[size];
            }
        };
        public final String identifier;
        public final int type;

        public FetchValues(String identifier, int type) {
            this.identifier = identifier;
            this.type = type;
        }

        /**
         * Reads in the same order writeToParcel writes, string then int; changing one side without
         * the other corrupts both values.
         */
        public FetchValues(Parcel in) {
            this.identifier = in.readString();
            this.type = in.readInt();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FetchValues{");
            sb.append("identifier='")
                    .append(identifier)
                    .append('\'');
            sb.append(", type=")
                    .append(type);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.identifier);
            dest.writeInt(this.type);
        }
    }
}

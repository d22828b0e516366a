/*
 * Represents one member of a group chat thread as a thread parameter row, whose data map keys
 * th_pa_data1 to th_pa_data5 hold the member id, display name, picture id, status ordinal and
 * active flag. A member is built from a cursor row, from explicit values, or from a JSON object
 * through loadFromJson, and these last two paths set mime type 1. applyDetails then fills media
 * type, member type and status code, which live only in fields and never in the map. saveToThread
 * writes the map to the thread content provider, matching an existing row by row id or by thread,
 * mime type and member id. refreshContact attaches a Contact whose name then overrides the stored
 * one, and the Parcelable code carries both the map and the field-only values.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Map;

import util.StringUtils;

import app.contact.info.ContactRepository;
import app.core.events.ThreadColumns;

import org.json.JSONObject;

public class GroupChatMemberData extends ThreadParamData {

    /**
     * Filled only by refreshContact or by parcel reading; while set, getDisplayName returns its
     * name instead of th_pa_data2.
     */
    public Contact contact;
    /**
     * mediaType, memberType, extra and statusCode sit outside the data map, so saveToThread never
     * writes them and equals never compares them; they carry over only through the Parcelable
     * code.
     */
    public MediaType mediaType;
    public Type memberType;
    public String extra;
    public int statusCode = 0;

    public enum MediaType {
        AUDIO, VIDEO, NONE
    }

    public enum Type {
        MEMBER, GUEST
    }

    /**
     * Saved in th_pa_data4 as the ordinal string, not the letter code, so reordering these
     * constants changes the meaning of stored rows; the letter is used only to match the "s" value
     * in JSON.
     */
    public enum Status {
        JOINED("j"), WAITING("w"), LEFT("l"), DELETED("d");
        public String status;
        Status(String status) {this.status = status;}
    }

    ///////////////////////////////////////////////////
    //ThreadParamData methods

    public GroupChatMemberData(Cursor cursor, int offset) {
        super(cursor, offset);
    }

    /**
     * A new member starts as WAITING, stored as "1"; th_pa_data5 stays unset, so isActive reads
     * false.
     */
    public GroupChatMemberData(String sipMemberId, String displayName, String pictureId) {
        data.put("th_pa_data1", sipMemberId);
        data.put("th_pa_data2", displayName);
        data.put("th_pa_data3", pictureId);
        data.put("th_pa_data4", String.valueOf(Status.WAITING.ordinal()));
        // mime type of group chat member params
        mimeType = 1;
    }

    public GroupChatMemberData() {
        //empty
    }

    /**
     * memberType is set here because loadFromJson does not touch it.
     */
    public GroupChatMemberData(JSONObject memberJson, Type type) {
        this.memberType = type;
        loadFromJson(memberJson);
    }

    public void loadFromJson(JSONObject member) {
        // optString yields an empty string for a missing key, so absent fields are stored as empty
        // strings, unlike the cursor path where putData leaves them out.
        String id = member.optString("l");
        data.put("th_pa_data1", id);
        String nick = member.optString("dn");
        data.put("th_pa_data2", nick);
        String pictureId = member.optString("ts");
        data.put("th_pa_data3", pictureId);
        String statusStr = member.optString("s");
        // The letter is compared case-insensitively with each Status code, so "J" selects JOINED
        // and is stored as "0"; an empty or unmatched value leaves any earlier status in place.
        if(!TextUtils.isEmpty(statusStr)) {
            Status status = null;
            for(Status s : Status.values()) {
                if (statusStr.equalsIgnoreCase(s.status)) {
                    status = s;
                    break;
                }
            }
            if (status != null) {
                setStatus(status);
            }
        }
        // A missing "a" key gives false.
        setActive(member.optBoolean("a"));
        mimeType = 1;
    }

    @Override
    public int hashCode() {
        // Only the member id feeds the hash, so members with equal ids land in the same bucket
        // whatever their thread or status.
        int result = 1;
        result = 31 * result + ((getMemberId() == null) ? 0 : getMemberId().hashCode());
        return result;
    }

    ///////////////////////////////////////////////////
    //getters, setters, etc...

    public GroupChatMemberData refreshContact() {
        // The lookup runs only while no contact is attached; later calls return this with the
        // contact already held.
        if(contact == null) {
            ((ContactRepository)StringUtils.contactSource).CacheBustContact(getMemberId());
            contact = ((ContactRepository)StringUtils.contactSource).getContact(getMemberId(), null, false);
        }
        return this;
    }

    public String getDisplayName() {

        if (contact!= null) {
            return contact.displayName;
        }

        return data.get("th_pa_data2");
    }

    public String getMemberId() {
        return data.get("th_pa_data1");
    }

    public Status getStatus() {
        // A missing value reads as ordinal 0, JOINED; a stored "1" gives WAITING, and the string
        // must parse to a valid ordinal.
        int status = data.get("th_pa_data4") != null ? Integer.parseInt(data.get("th_pa_data4")) : 0;
        return Status.values()[status];
    }

    public boolean isActive() {
        // A missing value reads as false, and Boolean.parseBoolean treats anything other than
        // "true" in any case as false.
        return data.get("th_pa_data5") != null ? Boolean.parseBoolean(data.get("th_pa_data5")) : false;
    }

    /**
     * With delete true the matching row is removed; otherwise it is inserted or updated. threadId
     * is copied onto this object first because both the query and toContentValues read the field.
     */
    public void saveToThread(Context context, long threadId, boolean delete) {
        if (threadId < 0) {
            throw new IllegalArgumentException("threadId should be >=0");
        }
        this.threadId = threadId;
        // A known row id is used directly and the row's contents are not compared, so the update
        // is always written.
        if(rowId >= 0) {
            //update or delete
            if(delete)
                context.getContentResolver().delete(Uri.withAppendedPath(ThreadColumns.CONTENT_URI, Long.toString(rowId)), null, null);
            else
                context.getContentResolver().update(Uri.withAppendedPath(ThreadColumns.CONTENT_URI, Long.toString(rowId)), toContentValues(), null, null);
        } else {
            //if already in db, update or delete
            Cursor cursor = context.getContentResolver().query(ThreadColumns.CONTENT_URI, ThreadColumns.PROJECTION,
                    "thread_id=? AND mime_type=? AND th_pa_data1=?",
                    new String[]{String.valueOf(this.threadId), String.valueOf(this.mimeType), String.valueOf(getMemberId())}, null);
            // With no row id, the row is found by thread id, mime type and member id; a null
            // cursor skips the save altogether.
            if(cursor != null) {
                ThreadParamData existingParam;
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used, and its row id is the one deleted or
                    // adopted.
                    existingParam = new GroupChatMemberData(cursor, 0);
                    if (delete) {
                        context.getContentResolver().delete(Uri.withAppendedPath(ThreadColumns.CONTENT_URI, Long.toString(existingParam.rowId)), null, null);
                    } else {
                        // Adopting the row id lets later calls on this object take the direct
                        // row-id path.
                        this.rowId = existingParam.rowId;
                        // equals compares thread id, mime type and the data map, so a write
                        // happens only when a stored column differs, and a change to a field
                        // outside the map never triggers one.
                        if(!existingParam.equals(this)) {
                            ContentResolver resolver = context.getContentResolver();
                            Uri uri = Uri.withAppendedPath(ThreadColumns.CONTENT_URI, Long.toString(existingParam.rowId));
                            ContentValues cv = new ContentValues();
                            cv.put("thread_id", this.threadId);
                            cv.put("mime_type", this.mimeType);
                            for (Map.Entry<String, String> entry : this.data.entrySet()) {
                                cv.put(entry.getKey(), entry.getValue());
                            }
                            resolver.update(uri, cv, null, null);
                        } else {
                            //already is in request but nothing changed - don't write
                        }
                    }
                } else {
                    //no info about this guy - first time, create it
                    Uri uri = context.getContentResolver().insert(ThreadColumns.CONTENT_URI, toContentValues());
                    // The new row id comes from the last path segment of the insert URI, so a URI
                    // ending in 17 gives row id 17.
                    this.rowId = Long.parseLong(uri.getLastPathSegment());
                }
                cursor.close();
            }
        }
    }

    public void setActive(boolean isActive) {
        this.data.put("th_pa_data5", Boolean.toString(isActive));
    }

    public void setStatus(Status status) {
        int ordinal = status.ordinal();
        // Stores the ordinal, which getStatus turns back into a constant by index.
        this.data.put("th_pa_data4", Integer.toString(ordinal));
    }

    ///////////////////////////////////////////////////
    //functional

    public void applyDetails(JSONObject details, Type type) {
        memberType = type;
        // The name is replaced only when the key exists, and an empty value still overwrites it.
        if (details.has("display_name")) {
            String displayname = details.optString("display_name");
            this.data.put("th_pa_data2", displayname);
        }
        // Video takes precedence over audio, so {"v":1,"a":1} gives VIDEO. Either the short or the
        // long key counts, and any other value, including a missing key read as 0, falls through
        // to NONE.
        if (details.optInt("v") == 1 || details.optInt("video") == 1) {
            mediaType = MediaType.VIDEO;
        } else if (details.optInt("a") == 1 || details.optInt("audio") == 1) {
            mediaType = MediaType.AUDIO;
        } else {
            mediaType = MediaType.NONE;
        }
        // A missing status reads as 0.
        statusCode = details.optInt("status");
    }

///////////////////////////////////////////////////////////////////
    //parcelable

    public static final Parcelable.Creator<GroupChatMemberData> CREATOR =
            new Parcelable.Creator<GroupChatMemberData>() {
                public GroupChatMemberData createFromParcel(Parcel in) {
                    return new GroupChatMemberData(in);
                }

                public GroupChatMemberData[] newArray(int size) {
                    return new GroupChatMemberData[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: base fields, contact, media
        // type, member type, extra and status code.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(contact, flags);
        // -1 marks a null enum; any other value is an ordinal, so both ends need the same constant
        // order.
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeInt(memberType == null ? -1 : memberType.ordinal());
        dest.writeString(extra);
        dest.writeInt(statusCode);
    }

    public GroupChatMemberData(Parcel in) {
        super(in);
        contact = in.readParcelable(Contact.class.getClassLoader());
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        int tmpMemberType = in.readInt();
        this.memberType = tmpMemberType == -1 ? null : Type.values()[tmpMemberType];
        extra = in.readString();
        statusCode = in.readInt();
    }
}

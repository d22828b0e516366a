/*
 * Holds one conversation thread as stored in the threads provider: number, type, name, archive and
 * sync flags, a modify date, and a map of extra columns named th_data1 to th_data6. Instances come
 * from cursor rows, server JSON, events or contacts. syncWithProvider writes them back either by
 * id or through a lookup by number and type, learning the id when it matches or inserts a row.
 * Cursor reading uses a fixed column order that loadExtras continues and subclasses extend, and
 * the Parcel writer and reader must keep the same field order.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.events.ThreadsContract;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class ThreadData implements Parcelable {

	public enum Operation { ONLY_INSERT, INSERT_OR_UPDATE };

	/**
	 * -1 means no provider row is known yet, so syncWithProvider looks the row up by number and
	 * type.
	 */
	public long id = -1;

	public String number;
	public int type;
	public String name;
	/**
	 * Entries are copied straight into ContentValues, so keys must be provider column names.
	 */
	public Map<String, String> data = new HashMap<>();

	public Operation allowedOperation = Operation.INSERT_OR_UPDATE;

	public boolean isArchived = false;
	public boolean isSync = false;
	public boolean isSyncFinished = false;
	public String lastModifyDate = "";
	/**
	 * When false, buildValues leaves out th_sync_finished and th_last_modify_date, so those
	 * columns are not written.
	 */
	public boolean includeSyncFields = true;

	public ThreadData() {
	}

	/**
	 * Reads eight columns in order from startPosition: id, number, type, name, archive, sync,
	 * sync-finished and modify date. loadExtras is called from here, so a subclass override runs
	 * before the subclass constructor body.
	 */
	public ThreadData(Cursor cursor, int startPosition) {
		int i = startPosition;
		this.id = cursor.getLong(i++);
		this.number = cursor.getString(i++);
		this.type = cursor.getInt(i++);
		this.name = cursor.getString(i++);
		this.isArchived = cursor.getInt(i++) == 1;
		this.isSync = cursor.getInt(i++) == 1;
		this.isSyncFinished = cursor.getInt(i++) > 0;
		this.lastModifyDate = cursor.getString(i++);
		loadExtras(cursor, startPosition);
	}

	public ThreadData(String name, String number, int type) {
		this.number = number;
		this.type = type;
		this.name = name;
	}

	public ThreadData(EventData e, String name) {
		this.number = e.number;
		this.type = e.getType();
		this.name = name;
	}

	/**
	 * threadName goes into th_data1 only when it is non-null.
	 */
	public ThreadData(EventData e, String displayName, String threadName,
						 String creator) {
		this.number = e.number;
		this.type = e.getType();
		this.name = displayName;
		if (threadName != null) {
			data.put("th_data1", threadName);
		}
	}

	/**
	 * Works like the previous constructor but also marks the thread as not sync-finished and takes
	 * the modify date from "sdt", falling back to the event timestamp formatted with the local
	 * pattern.
	 */
	public ThreadData(EventData e, String displayName, String threadName,
					  String creator, JSONObject o) {
		this.number = e.number;
		this.type = e.getType();
		this.name = displayName;
		if (threadName != null) {
			data.put("th_data1", threadName);
		}
		this.isSyncFinished = false;
		String modifyDateCandidate = o.optString("sdt");
		if (TextUtils.isEmpty(modifyDateCandidate)) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(String.valueOf(e.timestamp)));
			modifyDateCandidate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss")
					.format(cal.getTime());
		}
		this.lastModifyDate = modifyDateCandidate;
	}

	/**
	 * thl gives type 3 and thg gives type 4; when both are present, thg wins because it is checked
	 * last. An fa of 1 marks the thread archived.
	 */
	public ThreadData(JSONObject o) {
		if (o.has("thl")) {
			number = o.optString("thl");
			type = 3;
		}
		if (o.has("thg")) {
			number = o.optString("thg");
			type = 4;
		}
		int fa = o.optInt("fa");
		isArchived = fa == 1;
	}

	/**
	 * Uses the contact's display name as the thread name and its name as th_data1, and turns off
	 * sync fields so that buildValues leaves them out.
	 */
	public static ThreadData createFromContact(EventData e, Contact c) {
		ThreadData ret = new ThreadData(e, c.displayName, c.name, null);
		ret.isSyncFinished = false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(String.valueOf(e.timestamp)));
		ret.lastModifyDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss")
				.format(cal.getTime());
		ret.includeSyncFields = false;
		return ret;
	}

	/**
	 * Always includes the sync fields and uses the object's own number and type, unlike
	 * buildValues.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("th_number", number);
		cv.put("th_type", type);
		cv.put("th_name", name);
		cv.put("th_archive", isArchived);
		cv.put("th_sync", isSync);
		for (Map.Entry<String, String> e : data.entrySet()) {
			cv.put(e.getKey(), e.getValue());
		}
		cv.put("th_sync_finished", isSyncFinished);
		cv.put("th_last_modify_date", lastModifyDate);
		return cv;
	}

	/**
	 * Uses the passed number and type instead of the fields; syncWithProvider passes its own
	 * arguments here.
	 */
	public final ContentValues buildValues(String number, int type) {
		ContentValues cv = new ContentValues();
		cv.put("th_number", number);
		cv.put("th_type", type);
		cv.put("th_name", name);
		cv.put("th_archive", isArchived);
		cv.put("th_sync", isSync);
		for (Map.Entry<String, String> e : data.entrySet()) {
			cv.put(e.getKey(), e.getValue());
		}
		if(includeSyncFields != false) {
			cv.put("th_sync_finished", isSyncFinished);
			cv.put("th_last_modify_date", lastModifyDate);
		}
		return cv;
	}

	public ContentProviderOperation buildUpdateOperation() {
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(Uri.withAppendedPath(
				ThreadsContract.CONTENT_URI, Long.toString(id)));
		b.withValues(toContentValues());
		return b.build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ThreadData that = (ThreadData) o;

		if (type != that.type)
			return false;
		if (isArchived != that.isArchived)
			return false;
		if (number != null ? !number.equals(that.number)
				: that.number != null)
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		return !(data != null ? !data.equals(that.data) : that.data != null);

	}

	@Override
	public int hashCode() {
		// Built from the same fields equals compares, which keeps the two consistent.
		int result = number != null ? number.hashCode() : 0;
		result = 31 * result + type;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (data != null ? data.hashCode() : 0);
		result = 31 * result + (isArchived ? 1 : 0);
		return result;
	}

	public void loadExtras(Cursor cursor, int startIdx) {
		// extra data columns follow the eight base thread columns
		int i = startIdx + 8;
		// Empty or null column values are not stored, so an absent key stands for an empty column.
		putIfNotEmpty("th_data1", cursor.getString(i++));
		putIfNotEmpty("th_data2", cursor.getString(i++));
		putIfNotEmpty("th_data3", cursor.getString(i++));
		putIfNotEmpty("th_data4", cursor.getString(i++));
		putIfNotEmpty("th_data5", cursor.getString(i++));
		putIfNotEmpty("th_data6", cursor.getString(i++));
	}

	/**
	 * With a known id, deletes or updates that row directly. Otherwise it queries by number and
	 * type: a match is deleted, or its id is adopted and the row is updated only if it differs by
	 * equals. With no match, the values are inserted and the id is taken from the last path
	 * segment of the returned URI; a null cursor does nothing.
	 */
	public void syncWithProvider(Context context, String number, int type,
			boolean delete) {
		if (id >= 0) {
			if (delete) {
				context.getContentResolver().delete(
						Uri.withAppendedPath(ThreadsContract.CONTENT_URI,
								Long.toString(id)), null, null);
			} else {
				context.getContentResolver().update(
						Uri.withAppendedPath(ThreadsContract.CONTENT_URI,
								Long.toString(id)), toContentValues(), null,
						null);
			}
		} else {
			Cursor c = context.getContentResolver().query(
					ThreadsContract.CONTENT_URI,
					ThreadsContract.PROJECTION,
					"th_number=? AND th_type=?",
					new String[] { number, Integer.toString(type) }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Only the first matching row is used.
					ThreadData ed = new ThreadData(c, 0);
					if (delete) {
						context.getContentResolver().delete(
								Uri.withAppendedPath(ThreadsContract.CONTENT_URI,
										Long.toString(ed.id)), null, null);
					} else {
						id = ed.id;
						if (!ed.equals(this)) {
							context.getContentResolver().update(
									Uri.withAppendedPath(ThreadsContract.CONTENT_URI,
											Long.toString(ed.id)),
									buildValues(number, type), null, null);
						}
					}
				} else {
					Uri r = context.getContentResolver().insert(ThreadsContract.CONTENT_URI,
							buildValues(number, type));
					id = Long.parseLong(r.getLastPathSegment());
				}
				c.close();
			}
		}
	}

	public void syncCurrent(Context context, boolean delete) {
		syncWithProvider(context, number, type, delete);
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public final ThreadData putIfNotEmpty(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			data.put(key, value);
		}
		return this;
	}

	public static final Parcelable.Creator<ThreadData> CREATOR = new Parcelable.Creator<ThreadData>() {
		@Override
		public ThreadData createFromParcel(Parcel source) {
			return new ThreadData(source);
		}

		@Override
		public ThreadData[] newArray(int size) {
			return new ThreadData[size];
		}
	};

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ThreadData{");
		sb.append("id=").append(id);
		sb.append(", number='").append(number).append('\'');
		sb.append(", type=").append(type);
		sb.append(", name='").append(name).append('\'');
		sb.append(", data=").append(data);
		sb.append(", allowedOperation=").append(allowedOperation);
		sb.append(", isArchived=").append(isArchived);
		sb.append(", isSync=").append(isSync);
		sb.append(", isSyncFinished=").append(isSyncFinished);
		sb.append(", lastModifyDate=").append(lastModifyDate);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor; allowedOperation is not written, so a
	 * read copy has INSERT_OR_UPDATE.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(number);
		dest.writeInt(type);
		dest.writeInt(isArchived ? 1 : 0);
		dest.writeString(name);
		dest.writeInt(data.size());
		for (Map.Entry<String, String> e : data.entrySet()) {
			dest.writeString(e.getKey());
			dest.writeString(e.getValue());
		}
		dest.writeInt(isSyncFinished ? 1 : 0);
		dest.writeString(lastModifyDate);
		dest.writeInt(isSync ? 1 : 0);
		dest.writeInt(includeSyncFields ? 1 : 0);
	}

	public ThreadData(Parcel in) {
		id = in.readLong();
		number = in.readString();
		type = in.readInt();
		isArchived = in.readInt() == 1;
		name = in.readString();
		int dataSize = in.readInt();
		for (int i = 0; i < dataSize; i++) {
			String key = in.readString();
			String value = in.readString();
			data.put(key, value);
		}
		isSyncFinished = in.readInt() == 1;
		lastModifyDate = in.readString();
		isSync = in.readInt() == 1;
		includeSyncFields = in.readInt() == 1;
	}
}

/*
 * Holds one row of per-thread parameters: row id, thread id, a mime type that tells which kind of
 * parameter it is, and up to six string columns kept in a map under their column names th_pa_data1
 * to th_pa_data6. Rows are read from a cursor and written out as ContentValues, and the same
 * values pass between components through Parcelable. Subclasses give the columns their meaning and
 * rely on equals to detect changed rows.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ThreadParamData implements Parcelable {

    /**
     * -1 means the object has no database row yet; GroupChatMemberData tests rowId >= 0 to choose
     * the direct update path.
     */
    public long rowId = -1;
    public long threadId = -1;
    /**
     * Keys are column names, so toContentValues can copy the entries straight into ContentValues.
     */
    public Map<String, String> data = new HashMap<String, String>();
    public long mimeType;

    public ThreadParamData() {
        //empty
    }

    /**
     * Columns are read in a fixed order starting at cursorOffset: row id, thread id, mime type,
     * then data1 to data6, advancing one column per value.
     */
    public ThreadParamData(Cursor cursor, int cursorOffset) {
        int i = cursorOffset;
        rowId = cursor.getLong(i++);
        threadId = cursor.getLong(i++);
        mimeType = cursor.getInt(i++);
        // putData drops null and empty strings, so the map holds only the non-empty columns.
        putData("th_pa_data1", cursor.getString(i++));
        putData("th_pa_data2", cursor.getString(i++));
        putData("th_pa_data3", cursor.getString(i++));
        putData("th_pa_data4", cursor.getString(i++));
        putData("th_pa_data5", cursor.getString(i++));
        putData("th_pa_data6", cursor.getString(i++));
    }

    /**
     * rowId is not included; callers address an existing row through its URI.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("thread_id", this.threadId);
        cv.put("mime_type", this.mimeType);
        for (Map.Entry<String, String> entry : this.data.entrySet()) {
            cv.put(entry.getKey(), entry.getValue());
        }
        return cv;
    }

    /**
     * Returns this so calls can be chained.
     */
    public final ThreadParamData putData(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            data.put(key, value);
        }
        return this;
    }

    //////////////////////////////////////////////////////
    //canonical methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThreadParamData that = (ThreadParamData) o;

        // rowId is not compared, so an unsaved object equals its stored row when thread, mime type
        // and data match.
        if (threadId != that.threadId) return false;
        if (mimeType != that.mimeType) return false;
        return !(data != null ? !data.equals(that.data) : that.data != null);

    }

    @Override
    public String toString() {
        return "ThreadParamData{" +
                "id=" + rowId +
                ", threadId=" + threadId +
                ", mimeType=" + mimeType +
                ", data=" + data +
                '}';
    }

    //////////////////////////////////////////////////////
    //Parcelable

    public static final Parcelable.Creator<ThreadParamData> CREATOR =
            new Parcelable.Creator<ThreadParamData>() {
                public ThreadParamData createFromParcel(Parcel in) {
                    return new ThreadParamData(in);
                }

                public ThreadParamData[] newArray(int size) {
                    return new ThreadParamData[size];
                }
            };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeLong(threadId);
        dest.writeLong(mimeType);
        // The entry count comes first so the Parcel constructor knows how many key/value pairs to
        // read back, in the same order.
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public ThreadParamData(Parcel in) {
        rowId = in.readLong();
        threadId = in.readLong();
        mimeType = in.readLong();
        int dataSize = in.readInt();
        data = new HashMap<String, String>(dataSize);
        for (int i = 0; i < dataSize; i++) {
            String key = in.readString();
            String value = in.readString();
            data.put(key, value);
        }
    }
}

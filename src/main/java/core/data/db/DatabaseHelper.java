package core.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the events database behind DataProvider: the events table (columns of
 * EventsContract.EventColumns.EVENTS_PROJECTION), the threads table (th_* columns of ThreadsContract) and
 * the thread_params table (the rows of ThreadParamData).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "events.db";
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "source_id INTEGER DEFAULT -1,"
                + "conf_id TEXT,"
                + "number TEXT,"
                + "display_name TEXT,"
                + "gc_from TEXT,"
                + "type INTEGER DEFAULT 0,"
                + "subtype INTEGER DEFAULT 0,"
                + "timestamp INTEGER DEFAULT 0,"
                + "date INTEGER DEFAULT 0,"
                + "mod_timestamp INTEGER DEFAULT 0,"
                + "process_timestamp INTEGER,"
                + "direction INTEGER DEFAULT 0,"
                + "state INTEGER DEFAULT 0,"
                + "pay INTEGER DEFAULT 0,"
                + "sync INTEGER DEFAULT 0,"
                + "dirty INTEGER DEFAULT 0,"
                + "priority INTEGER DEFAULT 0,"
                + "new INTEGER DEFAULT 0,"
                + "star INTEGER DEFAULT 0,"
                + "deleted INTEGER DEFAULT 0,"
                + "archived INTEGER DEFAULT 0,"
                + "error TEXT,"
                + "flags INTEGER DEFAULT 0,"
                + "size INTEGER DEFAULT 0,"
                + "transferredBytes INTEGER DEFAULT 0,"
                + "data_replay TEXT,"
                + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT)");
        db.execSQL("CREATE INDEX events_number_type ON events (number, type)");
        db.execSQL("CREATE INDEX events_conf_id ON events (conf_id)");
        db.execSQL("CREATE TABLE threads ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "th_number TEXT,"
                + "th_type INTEGER DEFAULT 0,"
                + "th_name TEXT,"
                + "th_archive INTEGER DEFAULT 0,"
                + "th_sync INTEGER DEFAULT 0,"
                + "th_sync_finished INTEGER DEFAULT 0,"
                + "th_last_modify_date TEXT,"
                + "th_data1 TEXT, th_data2 TEXT, th_data3 TEXT, th_data4 TEXT, th_data5 TEXT, th_data6 TEXT,"
                + "UNIQUE (th_number, th_type))");
        db.execSQL("CREATE TABLE thread_params ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "thread_id INTEGER,"
                + "mime_type INTEGER DEFAULT 0,"
                + "th_pa_data1 TEXT, th_pa_data2 TEXT, th_pa_data3 TEXT, th_pa_data4 TEXT, th_pa_data5 TEXT,"
                + "th_pa_data6 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS threads");
        db.execSQL("DROP TABLE IF EXISTS thread_params");
        onCreate(db);
    }
}

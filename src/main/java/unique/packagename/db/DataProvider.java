/*
 * Serves three SQLite tables, events, threads and thread_params, as a content provider, routing
 * every URI through the static uriMatcher. The hundreds digit of the match code picks the table (0
 * for events, 1 for threads, 2 for thread_params), and the exact code picks the filter, join or
 * grouping to use. Event inserts fill a day-bucketed date column from timestamp and type, and the
 * calls, messages, group chat and voicemail paths force the type column so all of them share one
 * table. Most writes that change rows then call notifyChanges, which refreshes a fixed set of
 * contract URIs plus any group-chat notification URIs built from the written values. dbHelper is
 * set in onCreate, and every other method reads its database from it.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import core.data.db.DatabaseHelper;

import unique.packagename.events.EventsContract;

public class DataProvider extends ContentProvider {
    /**
     * Maps each known path under the provider authority to an int code; unmatched URIs give -1,
     * which the hundreds-digit dispatch turns into 0 and so sends to the events branch, where it
     * is rejected.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Created in onCreate; every read and write below gets its SQLiteDatabase from this helper at
     * call time.
     */
    public DatabaseHelper dbHelper;

    /**
     * Writes the date column from timestamp: rows whose type is 2 keep the exact timestamp, and
     * every other type gets local midnight of that day. Both timestamp and type must be present
     * because each is unboxed, and a timestamp of zero or less leaves date as the caller gave it.
     */
    public final void setDateFromTimestamp(ContentValues contentValues) {
        long longValue = contentValues.getAsLong("timestamp");
        if (longValue > 0) {
            // Type 2 is the value the voicemails path forces on insert, so voicemail rows keep
            // their full timestamp as the date.
            if (contentValues.getAsInteger("type").intValue() == 2) {
                contentValues.put("date", Long.valueOf(longValue));
            } else {
                // Other events are grouped by the start of their day
                Calendar instance = Calendar.getInstance();
                instance.setTime(new Date(longValue));
                // Fields 11 to 14 are Calendar's HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND,
                // cleared in the default time zone; a timestamp at 14:35:20.500 local time becomes
                // 00:00:00.000 of that same day.
                instance.set(11, 0);
                instance.set(12, 0);
                instance.set(13, 0);
                instance.set(14, 0);
                contentValues.put("date", Long.valueOf(instance.getTimeInMillis()));
            }
        }
    }

    /**
     * Runs the whole batch in one database transaction, so the operations either all commit or all
     * roll back. Each operation calls back into this provider's insert, update or delete, which
     * use the same writable database. An empty list returns an empty array and commits nothing.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            Iterator<ContentProviderOperation> it = operations.iterator();
            int i = 0;
            while (it.hasNext()) {
                ContentProviderOperation operation = it.next();
                int next = i + 1;
                // Results are stored in order, so a later operation can use back-references to the
                // results of operations that ran before it.
                results[i] = operation.apply(this, results, next);
                i = next;
            }
            // This is reached only if no operation threw; otherwise endTransaction in the finally
            // block discards every change in the batch.
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Sends a change to the given URI, then to seven fixed contract URIs so that lists, threads,
     * group-by views and the call-with-voicemail view all re-query, then to each extra URI.
     */
    public void notifyChanges(Uri uri, List<Uri> list) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(EventsContract.MessageColumns.MESSAGES_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.EventColumns.EVENTS_THREAD_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChatColumns.GROUP_CHAT_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.GroupChatColumns.GROUP_CHAT_THREAD_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.EventColumns.EVENTS_GROUP_BY_DATE_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.EventColumns.EVENTS_GROUP_BY_NAME_URI, null);
        getContext().getContentResolver().notifyChange(EventsContract.CallColumns.CALL_WITH_VOICEMAILS_URI, null);
        // A null list is allowed and means no extra URIs; insert and update pass group-chat
        // notification URIs through it.
        if (list != null) {
            for (Uri uri2 : list) {
                getContext().getContentResolver().notifyChange(uri2, null);
            }
        }
    }

    /**
     * Inserts rows only through the plain events path (code 1), all in one transaction; any other
     * URI throws IllegalArgumentException. Rows go in directly, without the type forcing that
     * insert applies.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValuesArr) {
        if (uriMatcher.match(uri) == 1) {
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                ArrayList<Long> arrayList = new ArrayList<>(contentValuesArr.length);
                int length = contentValuesArr.length;
                int i = 0;
                while (i < length) {
                    ContentValues contentValues = contentValuesArr[i];
                    // Each row needs timestamp and type, because setDateFromTimestamp unboxes
                    // both.
                    setDateFromTimestamp(contentValues);
                    // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed
                    // row does not abort the batch.
                    arrayList.add(Long.valueOf(writableDatabase.insert("events", null, contentValues)));
                    i++;
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
            // Only the given URI is notified here, not the wider set that notifyChanges covers.
            getContext().getContentResolver().notifyChange(uri, null);
            // The count returned is the number of rows passed in, whatever each insert returned.
            return contentValuesArr.length;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Deletes from the table chosen by the hundreds digit of the match code, merging an optional
     * id or type filter from the URI with the caller's selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String logMessage = "delete:" + uri;
        // Integer division picks the table: 101 / 100 gives 1 (threads), 201 / 100 gives 2
        // (thread_params), event codes 1 to 26 and the unmatched -1 give 0 (events).
        switch (uriMatcher.match(uri) / 100) {
            case 1: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                int match = uriMatcher.match(uri);
                String idSelection = null;
                // Code 100 deletes by the caller's selection alone; 101 adds the thread id from
                // the last path segment.
                if (match != 100) {
                    if (match == 101) {
                        idSelection = "threads._id=" + uri.getLastPathSegment();
                    } else {
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    }
                }
                int delete;
                // An empty selection uses the id filter alone, which is null for code 100 and so
                // deletes every row; for threads/5 with selection "th_type=?" the clause becomes
                // "threads._id=5 AND th_type=?".
                if (TextUtils.isEmpty(selection)) {
                    delete = writableDatabase.delete("threads", idSelection, selectionArgs);
                } else if (TextUtils.isEmpty(idSelection)) {
                    delete = writableDatabase.delete("threads", selection, selectionArgs);
                } else {
                    delete = writableDatabase.delete("threads", TextUtils.join(" AND ", new String[]{idSelection, selection}), selectionArgs);
                }
                // Thread deletes return the count without calling notifyChanges, unlike the
                // thread_params and events branches.
                if (delete > 0) {
                    String countMessage = "deleteThreads rows count:" + delete + " for uri:" + uri;
                }
                return delete;
            }
            case 2: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                int match = uriMatcher.match(uri);
                String idSelection;
                // Mirrors the threads branch: 200 uses the caller's selection, 201 adds the row
                // id.
                if (match != 200) {
                    if (match == 201) {
                        idSelection = "thread_params._id=" + uri.getLastPathSegment();
                    } else {
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    }
                } else {
                    idSelection = null;
                }
                int delete;
                if (TextUtils.isEmpty(selection)) {
                    delete = writableDatabase.delete("thread_params", idSelection, selectionArgs);
                } else if (TextUtils.isEmpty(idSelection)) {
                    delete = writableDatabase.delete("thread_params", selection, selectionArgs);
                } else {
                    delete = writableDatabase.delete("thread_params", TextUtils.join(" AND ", new String[]{idSelection, selection}), selectionArgs);
                }
                if (delete > 0) {
                    String countMessage = "deleteThreadsParams rows count:" + delete + " for uri:" + uri;
                    // The thread_params URI is notified along with the fixed contract URIs.
                    notifyChanges(uri, null);
                }
                return delete;
            }
            // Event deletes accept only the codes listed below; the group-by, thread-join and
            // plain media collection paths throw.
            default: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                int match = uriMatcher.match(uri);
                String typeSelection;
                switch (match) {
                    // The plain events path adds no filter, so an empty selection deletes every
                    // event row.
                    case 1:
                        typeSelection = null;
                        break;
                    // All the per-item paths filter by events._id alone, so deleting through
                    // events/calls/7 removes row 7 whatever its type is.
                    case 3:
                    case 7:
                    case 9:
                    case 12:
                    case 14:
                    case 16:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                        typeSelection = "events._id=" + uri.getLastPathSegment();
                        break;
                    // Collection paths for calls, messages and group chat restrict the delete to
                    // the type value that insert forces for that path.
                    case 6:
                        typeSelection = "type=1";
                        break;
                    case 8:
                        typeSelection = "type=3";
                        break;
                    case 10:
                        typeSelection = "type=4";
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                int delete;
                // The URI filter and the caller's selection are combined with AND in the same way
                // as in the thread branches.
                if (TextUtils.isEmpty(selection)) {
                    delete = writableDatabase.delete("events", typeSelection, selectionArgs);
                } else if (TextUtils.isEmpty(typeSelection)) {
                    delete = writableDatabase.delete("events", selection, selectionArgs);
                } else {
                    delete = writableDatabase.delete("events", TextUtils.join(" AND ", new String[]{typeSelection, selection}), selectionArgs);
                }
                // Notifications are sent only when at least one row was removed.
                if (delete > 0) {
                    String countMessage = "Deleted rows count:" + delete + " for uri:" + uri;
                    notifyChanges(uri, null);
                }
                return delete;
            }
        }
    }

    /**
     * Gives a directory or item MIME type for the event, call and message paths; code 12 (one
     * group chat row) reports the messages item type.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
            case 4:
            case 5:
                return "vnd.android.cursor.dir/events";
            case 3:
                return "vnd.android.cursor.item/events";
            case 6:
                return "vnd.android.cursor.dir/calls";
            case 7:
                return "vnd.android.cursor.item/calls";
            case 8:
            case 10:
                return "vnd.android.cursor.dir/messages";
            case 9:
            case 12:
                return "vnd.android.cursor.item/messages";
            // Thread, thread_params, media and voicemail paths have no MIME type here and get
            // null.
            default:
                return null;
        }
    }

    /**
     * Inserts one row and returns the URI with the new row id appended; a failed insert throws
     * SQLiteException instead of returning null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        switch (uriMatcher.match(uri) / 100) {
            case 1: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                // Threads accept inserts only through the collection path 100; threads/# and
                // threads/group_chat throw.
                if (uriMatcher.match(uri) != 100) {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                long insert = writableDatabase.insert("threads", null, contentValues);
                // SQLiteDatabase.insert signals failure with -1, which is turned into an exception
                // here.
                if (-1L == insert) {
                    throw new SQLiteException("insertIntoThread error:" + uri);
                }
                // Inserting through threads with a new row id of 42 returns threads/42; thread
                // inserts send no change notification.
                Uri insertedUri = Uri.withAppendedPath(uri, Long.toString(insert));
                String logMessage = "insertIntoThread done with uri:" + insertedUri;
                return insertedUri;
            }
            case 2: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                if (uriMatcher.match(uri) != 200) {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                long insert = writableDatabase.insert("thread_params", null, contentValues);
                if (-1L == insert) {
                    throw new SQLiteException("insertIntoThreadParams error:" + uri);
                }
                Uri insertedUri = Uri.withAppendedPath(uri, Long.toString(insert));
                String logMessage = "insertIntoThreadParams done with uri:" + insertedUri;
                // The notified URI is the new row's own URI, plus the fixed contract URIs.
                notifyChanges(insertedUri, null);
                return insertedUri;
            }
            // Event inserts may collect extra group-chat notification URIs, which are sent
            // together with the row URI once the insert has succeeded.
            default: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                ArrayList<Uri> notifyUris = new ArrayList<>();
                int match = uriMatcher.match(uri);
                long insert;
                switch (match) {
                    // The plain events path and the image, audio, video, location and contact card
                    // collections insert the values unchanged, so the caller must supply type.
                    case 1:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21:
                        setDateFromTimestamp(contentValues);
                        insert = writableDatabase.insert("events", null, contentValues);
                        break;
                    // The path decides the type, and it is written before setDateFromTimestamp so
                    // the date is bucketed by the forced type and not by any type the caller sent.
                    case 6:
                        contentValues.put("type", Integer.valueOf(1));
                        setDateFromTimestamp(contentValues);
                        insert = writableDatabase.insert("events", null, contentValues);
                        break;
                    case 8:
                        contentValues.put("type", Integer.valueOf(3));
                        setDateFromTimestamp(contentValues);
                        insert = writableDatabase.insert("events", null, contentValues);
                        break;
                    // A group chat row is type 4; after the insert, its subtype may ask for a
                    // notification URI built from the row's number and subtype name.
                    case 10: {
                        contentValues.put("type", Integer.valueOf(4));
                        setDateFromTimestamp(contentValues);
                        insert = writableDatabase.insert("events", null, contentValues);
                        // Subtypes that fromSubtype does not recognise return null and add no
                        // extra notification.
                        EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType.fromSubtype(contentValues.getAsInteger("subtype"));
                        if (type != null) {
                            Uri.Builder builder = EventsContract.GroupChatNotification.GC_NOTIFICATION_URI.buildUpon();
                            builder.appendPath(contentValues.getAsString("number"));
                            builder.appendQueryParameter("subtype", type.name());
                            int ordinal = type.ordinal();
                            // Only the subtype with ordinal 3 (which also carries data2) and the
                            // one with ordinal 4 produce a URI; every other subtype adds none.
                            if (ordinal == 3) {
                                builder.appendQueryParameter("data2", contentValues.getAsString("data2"));
                                notifyUris.add(builder.build());
                            } else if (ordinal == 4) {
                                notifyUris.add(builder.build());
                            }
                        }
                        break;
                    }
                    // Voicemail rows are type 2, so their date keeps the exact timestamp rather
                    // than the start of the day.
                    case 23:
                        contentValues.put("type", Integer.valueOf(2));
                        setDateFromTimestamp(contentValues);
                        insert = writableDatabase.insert("events", null, contentValues);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                // A failed insert throws here, before any notification goes out, including the
                // group-chat URIs already built.
                if (-1L == insert) {
                    throw new SQLiteException("Insert error:" + uri);
                }
                Uri insertedUri = Uri.withAppendedPath(uri, Long.toString(insert));
                // The new row's URI, for example events/messages/15, is notified along with the
                // fixed contract URIs and any group-chat URIs.
                notifyChanges(insertedUri, notifyUris);
                String logMessage = "Insert done with uri:" + insertedUri;
                return insertedUri;
            }
        }
    }

    /**
     * Only builds the helper; the database itself is opened later, when a method first asks for
     * it.
     */
    @Override
    public boolean onCreate() {
        this.dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Builds a query per match code on the readable database; event queries hide soft-deleted rows
     * by default and register for change notifications.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri) / 100) {
            case 1: {
                SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // 100 lists threads, 101 selects one thread by id, and 102 joins each thread with
                // its parameters.
                switch (uriMatcher.match(uri)) {
                    case 100:
                        queryBuilder.setTables("threads");
                        break;
                    case 101:
                        queryBuilder.setTables("threads");
                        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                        break;
                    case 102:
                        // The left outer join keeps threads that have no thread_params row, with
                        // the parameter columns null.
                        queryBuilder.setTables("threads LEFT OUTER JOIN thread_params ON (threads._id = thread_id)");
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                // Thread cursors get no notification URI, so they do not re-query on their own
                // when data changes.
                return queryBuilder.query(readableDatabase, projection, selection, selectionArgs, null, null, sortOrder, null);
            }
            // thread_params is read directly: 200 for all rows, 201 for one row by id.
            case 2: {
                SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("thread_params");
                int match = uriMatcher.match(uri);
                if (match != 200) {
                    if (match == 201) {
                        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                    } else {
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    }
                }
                return queryBuilder.query(readableDatabase, projection, selection, selectionArgs, null, null, sortOrder, null);
            }
            default: {
                SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // Each case below sets the table, an optional where clause and an optional
                // group-by; codes that no case lists throw.
                String where = null;
                String groupBy = null;
                switch (uriMatcher.match(uri)) {
                    case 1:
                        queryBuilder.setTables("events");
                        break;
                    case 2:
                        // Every event row appears once, with its thread columns when a thread has
                        // the same number and type, and nulls otherwise.
                        queryBuilder.setTables("events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)");
                        break;
                    case 3:
                        queryBuilder.setTables("events");
                        where = "_id=" + uri.getLastPathSegment();
                        break;
                    case 4:
                        queryBuilder.setTables("events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)");
                        // Because date is the start of the day for every type except 2, this gives
                        // one row per type, number, pay value and day.
                        groupBy = TextUtils.join(",", new String[]{"type", "number", "date", "pay"});
                        break;
                    case 5:
                        queryBuilder.setTables("events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)");
                        // The HAVING clause rides along in the group-by argument
                        groupBy = TextUtils.join(",", new String[]{"CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4' END", "number", "pay"}) + " HAVING MAX(timestamp)";
                        break;
                    case 6:
                        queryBuilder.setTables("events");
                        where = "type=1";
                        break;
                    case 8:
                        queryBuilder.setTables("events");
                        where = "type=3";
                        break;
                    case 10:
                        queryBuilder.setTables("events");
                        where = "type=4";
                        break;
                    case 11:
                        queryBuilder.setTables("events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)");
                        where = "type=4";
                        break;
                    case 23:
                        queryBuilder.setTables("events");
                        where = "type=2";
                        break;
                    case 25:
                        queryBuilder.setTables("events");
                        where = "type in (1,2)";
                        break;
                    case 26:
                        // This returns at most the single row with the highest _id among rows of
                        // type 1 (the calls type) whose direction is 0.
                        queryBuilder.setTables("events");
                        where = "_id= (select max(_id) from events where type=1 AND direction=0)";
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                // Unless the caller's selection contains the text "deleted", only rows with
                // deleted=0 are returned; a selection such as "deleted=1" turns off this default
                // filter and sees soft-deleted rows.
                if (selection == null || !selection.contains("deleted")) {
                    if (TextUtils.isEmpty(where)) {
                        queryBuilder.appendWhere("deleted=0");
                    } else {
                        queryBuilder.appendWhere(where + " AND deleted=0");
                    }
                }
                // The URI's whole encoded query string is used as the LIMIT, so events?10 returns
                // at most ten rows, and a URI without a query has no limit.
                Cursor query = queryBuilder.query(readableDatabase, projection, selection, selectionArgs, groupBy, null, sortOrder, uri.getEncodedQuery());
                // Registering the request URI lets content observers re-query when notifyChanges
                // or notifyChange reaches it.
                query.setNotificationUri(getContext().getContentResolver(), uri);
                return query;
            }
        }
    }

    /**
     * Updates rows in the table chosen by the hundreds digit; per-row paths merge the id, and for
     * typed event paths also the type, with the caller's selection.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri) / 100) {
            case 1: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                int match = uriMatcher.match(uri);
                int update;
                // Code 100 updates by the caller's selection; 101 adds the thread id, and any
                // other threads code throws.
                if (match != 100) {
                    if (match != 101) {
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    }
                    String lastPathSegment = uri.getLastPathSegment();
                    // Without a selection the id alone is used and selectionArgs are dropped; with
                    // one, it is appended after " and " and its args are passed through.
                    if (TextUtils.isEmpty(selection)) {
                        update = writableDatabase.update("threads", contentValues, "threads._id=" + lastPathSegment, null);
                    } else {
                        update = writableDatabase.update("threads", contentValues, "threads._id=" + lastPathSegment + " and " + selection, selectionArgs);
                    }
                } else {
                    update = writableDatabase.update("threads", contentValues, selection, selectionArgs);
                }
                String logMessage = "updateThread rows count:" + update + " done with uri:" + uri;
                // Listeners hear about the change only when at least one row was updated.
                if (update > 0) {
                    notifyChanges(uri, null);
                }
                return update;
            }
            // Mirrors the threads branch for thread_params, with 200 and 201.
            case 2: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                int match = uriMatcher.match(uri);
                int update;
                if (match != 200) {
                    if (match != 201) {
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                    }
                    String lastPathSegment = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        update = writableDatabase.update("thread_params", contentValues, "thread_params._id=" + lastPathSegment, null);
                    } else {
                        update = writableDatabase.update("thread_params", contentValues, "thread_params._id=" + lastPathSegment + " and " + selection, selectionArgs);
                    }
                } else {
                    update = writableDatabase.update("thread_params", contentValues, selection, selectionArgs);
                }
                String logMessage = "updateThreadParam rows count:" + update + " done with uri:" + uri;
                if (update > 0) {
                    notifyChanges(uri, null);
                }
                return update;
            }
            // Event updates may build group-chat notification URIs from the new values; these are
            // sent only if some row changed.
            default: {
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                int match = uriMatcher.match(uri);
                ArrayList<Uri> notifyUris = new ArrayList<>();
                int update;
                switch (match) {
                    // The plain events path applies the caller's selection alone, so an empty
                    // selection updates every event row.
                    case 1:
                        update = writableDatabase.update("events", contentValues, selection, selectionArgs);
                        break;
                    // These per-item paths match by id only, so the row's type is not checked.
                    case 3:
                    case 14:
                    case 16:
                    case 18:
                    case 20:
                    case 22: {
                        String lastPathSegment = uri.getLastPathSegment();
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "events._id=" + lastPathSegment, null);
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "events._id=" + lastPathSegment + " and " + selection, selectionArgs);
                        break;
                    }
                    // Typed collection paths bind the type as an argument when there is no
                    // selection, and put it as a literal ahead of the caller's selection
                    // otherwise.
                    case 6:
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "type=?", new String[]{Integer.toString(1)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "type=1 and " + selection, selectionArgs);
                        break;
                    // Typed item paths require both id and type: updating events/messages/7 with
                    // no selection uses "events._id=? AND type=?" with args 7 and 3, so a row 7 of
                    // type 1 is left alone and the count is 0.
                    case 7: {
                        String lastPathSegment = uri.getLastPathSegment();
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "events._id=? AND type=?", new String[]{lastPathSegment, Integer.toString(1)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "events._id=" + lastPathSegment + " and type=" + 1 + " and " + selection, selectionArgs);
                        break;
                    }
                    case 8:
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "type=?", new String[]{Integer.toString(3)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "type=3 and " + selection, selectionArgs);
                        break;
                    case 9: {
                        String lastPathSegment = uri.getLastPathSegment();
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "events._id=? AND type=?", new String[]{lastPathSegment, Integer.toString(3)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "events._id=" + lastPathSegment + " and type=" + 3 + " and " + selection, selectionArgs);
                        break;
                    }
                    case 10:
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "type=?", new String[]{Integer.toString(4)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "type=4 and " + selection, selectionArgs);
                        break;
                    case 12: {
                        String lastPathSegment = uri.getLastPathSegment();
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "events._id=? AND type=?", new String[]{lastPathSegment, Integer.toString(4)});
                        } else {
                            update = writableDatabase.update("events", contentValues, "events._id=" + lastPathSegment + " and type=" + 4 + " and " + selection, selectionArgs);
                        }
                        // The notification URI is built from the values passed in, not from the
                        // stored row, so the update needs subtype, and number and gc_from for the
                        // URI.
                        EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType.fromSubtype(contentValues.getAsInteger("subtype"));
                        if (type != null) {
                            Uri.Builder builder = EventsContract.GroupChatNotification.GC_NOTIFICATION_URI.buildUpon();
                            builder.appendPath(contentValues.getAsString("number"));
                            builder.appendQueryParameter("subtype", type.name());
                            // Every group-chat update notification carries gc_from, unlike the
                            // insert path.
                            builder.appendQueryParameter("gc_from", contentValues.getAsString("gc_from"));
                            // Some subtypes also carry the sender (or "me") as data1
                            boolean addSender = false;
                            // The ordinal decides the extra parameters: 0 adds data2, error and
                            // the sender; 1 and 7 add only the sender; 2, 5, 8 and 9 add data1
                            // from the values; 4 needs direction 1; 10 always notifies; any other
                            // ordinal adds nothing.
                            switch (type.ordinal()) {
                                case 0:
                                    builder.appendQueryParameter("data2", contentValues.getAsString("data2"));
                                    builder.appendQueryParameter("error", contentValues.getAsString("error"));
                                    addSender = true;
                                    break;
                                case 1:
                                case 7:
                                    addSender = true;
                                    break;
                                case 2:
                                case 5:
                                case 8:
                                case 9:
                                    builder.appendQueryParameter("data1", contentValues.getAsString("data1"));
                                    notifyUris.add(builder.build());
                                    break;
                                case 4:
                                    // direction must be present here because it is unboxed; with
                                    // any value other than 1 no URI is added.
                                    if (contentValues.getAsInteger("direction").intValue() == 1) {
                                        notifyUris.add(builder.build());
                                    }
                                    break;
                                case 10:
                                    notifyUris.add(builder.build());
                                    break;
                                default:
                                    break;
                            }
                            // With direction 1 the sender is gc_from, otherwise the literal "me";
                            // for ordinal 1, gc_from "X" and direction 1 the URI ends with
                            // subtype, gc_from=X and data1=X.
                            if (addSender) {
                                if (contentValues.getAsInteger("direction").intValue() == 1) {
                                    builder.appendQueryParameter("data1", contentValues.getAsString("gc_from"));
                                } else {
                                    builder.appendQueryParameter("data1", "me");
                                }
                                notifyUris.add(builder.build());
                            }
                        }
                        break;
                    }
                    case 23:
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "type=?", new String[]{Integer.toString(2)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "type=2 and " + selection, selectionArgs);
                        break;
                    case 24: {
                        String lastPathSegment = uri.getLastPathSegment();
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "events._id=? AND type=?", new String[]{lastPathSegment, Integer.toString(2)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "events._id=" + lastPathSegment + " and type=" + 2 + " and " + selection, selectionArgs);
                        break;
                    }
                    case 25:
                        if (TextUtils.isEmpty(selection)) {
                            update = writableDatabase.update("events", contentValues, "type in (?,?)", new String[]{Integer.toString(1), Integer.toString(2)});
                            break;
                        }
                        update = writableDatabase.update("events", contentValues, "type in (1,2) and " + selection, selectionArgs);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                String logMessage = "Updated rows count:" + update + " done with uri:" + uri;
                // Both the updated URI and any group-chat URIs are skipped when no row matched.
                if (update > 0) {
                    notifyChanges(uri, notifyUris);
                }
                return update;
            }
        }
    }

    static {
        // Codes stay in bands: events 1 to 26, threads 100 to 102, thread_params 200 to 201. Every
        // method dispatches on code / 100 first, so a new path must take a code inside its table's
        // band.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events", 1);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events_thread", 2);
        // "#" matches only numeric segments, so the literal sub-paths such as events/calls never
        // match here and keep their own codes.
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/#", 3);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/events_group_by_date", 4);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/events_group_by_name", 5);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/calls", 6);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/calls/#", 7);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/messages", 8);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/messages/#", 9);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/groupchat", 10);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/groupchat_thread", 11);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/groupchat/#", 12);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/image", 13);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/image/#", 14);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/audio", 15);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/audio/#", 16);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/video", 17);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/video/#", 18);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/location", 19);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/location/#", 20);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/contact_vcard", 21);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/contact_vcard/#", 22);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/voicemails", 23);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/voicemails/#", 24);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/callWithVoicemails", 25);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "events/lastCalledNumber", 26);
        // Thread codes start at 100 so that dividing by 100 gives 1; threads/group_chat is used by
        // query only.
        uriMatcher.addURI("com.callmama.rcs.db.provider", "threads", 100);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "threads/#", 101);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "threads/group_chat", 102);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "thread_params", 200);
        uriMatcher.addURI("com.callmama.rcs.db.provider", "thread_params/#", 201);
    }
}

/*
 * Runs one two-way sync of events and conversation threads between the local content provider and
 * a server. onPerformSync first collects locally flagged events and threads into a SyncState and
 * uploads them, clearing their local flags only after an OK reply. It then downloads events
 * changed since the stored Last-Modified date, in one request or in 500-record chunks. Each
 * downloaded EventIndex goes through collectDeletedEvents, collectPendingEvents and
 * applyEventChanges, in that order. The eventBatchFailed field, set by applyEventChanges, decides
 * whether the new date is stored and whether deleted events are turned into commands, received
 * events marked read and temporary rows cleaned up. Thread archive flags are pulled separately,
 * and account user data plus broadcasts report start and finish.
 */
package events.sync2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import common.http.HttpRequestSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.command.CommandHandler;
import app.command.CommandRegistry;
import app.events.ThreadsContract;
import app.attachment.events.EventFactoryRegistry;
import events.processor.EventProcessor;
import events.processor.EventProcessors;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Set to true only when the main event batch in applyEventChanges throws. onPerformSync resets
     * it once before downloading, not per chunk, so a failure in any chunk of the round makes the
     * whole round count as failed and keeps the old Last-Modified date.
     */
    private boolean eventBatchFailed;


    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

    }

    /**
     * Iterates a copy, so entries can be removed from index.byId inside the loop. Removal assumes
     * byId is keyed by id and byKey by getKey(). Must run before collectPendingEvents and
     * applyEventChanges so that they never see deleted events.
     */
    public final List<EventData> collectDeletedEvents(EventIndex index) {

        TreeMap<Integer,EventData> byId = new TreeMap<>(index.byId);
        ArrayList<EventData> deletedEvents = new ArrayList<>();
        for (EventData event : byId.values()){
            if (event.isDeleted()){
                deletedEvents.add(event);
                index.byId.remove(event.id);
                index.byKey.remove(event.getKey());
            }

        }
        // The copy is a TreeMap, so the list comes back in ascending id order, e.g. deleted ids 9
        // and 4 are returned as 4, 9.
        return  deletedEvents;
    }

    /**
     * Returns the events that have no confirmationId, are new and are sendable. Unlike
     * collectDeletedEvents it leaves them in the index, so applyEventChanges still writes them.
     * onPerformSync later sends their ids in a setRead request and, on an OK reply, sets
     * readStatus to 2 on these same objects.
     */
    public final List<EventData> collectPendingEvents(EventIndex index) {
        ArrayList<EventData> readyEvents = new ArrayList<>();
        for (EventData event : index.byId.values()){
            if (TextUtils.isEmpty(event.confirmationId) && event.isNew() && event.isSendable()){
                readyEvents.add(event);
            }

        }
        return  readyEvents;
    }

    /**
     * Only the handler registered under id -1 is used. It receives the event's name and its data1
     * value; if no such handler is registered, the event is dropped without a log entry.
     */
    public final void dispatchCommand(EventData event) {
        CommandHandler handler = CommandRegistry.handlersById.get(-1);
        if (handler != null){
            handler.execute(getContext(), event.name,  event.getValue("data1"));
        }

    }

    /**
     * Writes one downloaded index into the provider. A remote event is merged into the local row
     * with the same conf_id, or else into rows found by its factory's queryAll. Otherwise it is
     * written through its own buildOperation. Local rows with a negative source_id are rewritten
     * with syncStatus 1. All event writes go in one batch, followed by a second batch for the
     * threads those events carry.
     */
    public final void applyEventChanges(EventIndex index){

        // The copy is taken before the processors run, so entries removed from byId below never
        // touch index.byId, and changes processors make to index.byId are not seen here.
        TreeMap<Integer,EventData> byId = new TreeMap<>(index.byId);

        // An empty index returns before any query, so no processor is called and no batch is
        // applied.
        if (byId.isEmpty()){
            return;
        }

        String.valueOf(byId.firstEntry().getValue().date);
        Cursor unprocessedPendingEvents = getContext().getContentResolver().query(EventsContract.EventColumns.EVENTS_URI, EventsContract.EventColumns.EVENTS_PROJECTION, "source_id < 0 AND deleted = 0 AND pay=1", null, null);

        // Every registered processor receives the whole index before any local matching is done.
        for (EventProcessor processor : EventProcessors.processors){
            processor.processBatch(getContext(), index);
        }

        // One placeholder per remote id, bound as selection arguments, e.g. ids 7 and 9 give
        // "conf_id IN (?,?)" with arguments {"7","9"}.
        ArrayList<String> selOr = new ArrayList<>(byId.size());
        String[] confIds = new String[byId.size()];

        int i = 0;
        for (Map.Entry<Integer, EventData> e : byId.entrySet()){
            selOr.add("?");
            confIds[i] = String.valueOf(e.getKey());
            i++;
        }
        String pend = TextUtils.join(",", selOr);
        String selectionStatement = "conf_id IN (" + pend + ")";
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor downloadedEventsById = contentResolver.query(EventsContract.EventColumns.EVENTS_URI,
                EventsContract.EventColumns.EVENTS_PROJECTION, selectionStatement, confIds, null);

        List<EventData> payedEvents = new ArrayList<>();
        List<EventData> unPayedPendingEvents = new ArrayList<>();


        if (unprocessedPendingEvents != null){
            while (unprocessedPendingEvents.moveToNext()){
                // Projection columns 6 and 7 are passed to the registry the same way type and
                // subtype are passed further down. Rows with no matching factory are skipped
                // silently.
                IEventFactory factory = EventFactoryRegistry.getFactory(unprocessedPendingEvents.getInt(6),
                        unprocessedPendingEvents.getInt(7));
                if (factory != null){
                    EventData event = factory.fromCursor(unprocessedPendingEvents);
                    if (event != null){
                        event.mergeFrom(event);
                        // Each rebuilt local row is written back further down with syncStatus set
                        // to 1.
                        unPayedPendingEvents.add(event);

                    } else {
                        Log.e("EventsSyncAdapter", "Cannot handle this event!! Fix me event for sourceId:" + unprocessedPendingEvents.getLong(1) + " event:" + event);
                    }
                }
            }
            unprocessedPendingEvents.close();
        }

        if (downloadedEventsById != null){
            while (downloadedEventsById.moveToNext()){
                IEventFactory factory = EventFactoryRegistry.getFactory(downloadedEventsById.getInt(6),
                        downloadedEventsById.getInt(7));
                if (factory != null){
                    EventData event = factory.fromCursor(downloadedEventsById);
                    // The local row is tied to its remote counterpart by event.id. The remote data
                    // is merged into the local object, and the entry is removed from byId so that
                    // neither queryAll nor the final pass handles it again.
                    EventData pendingPaidEvent = byId.get(event.id);
                    if (pendingPaidEvent != null){
                        event.mergeFrom(pendingPaidEvent);
                        payedEvents.add(event);
                        byId.remove(event.id);

                    } else {
                        Log.e("EventsSyncAdapter", "Cannot handle this event!! Fix me event for sourceId:" + event.id + " event:" + event);
                    }
                }
            }
            downloadedEventsById.close();
        }

        // Events still in byId had no conf_id match. queryAll looks for local equivalents by the
        // factory's own rules. Removing through the values iterator also removes the TreeMap
        // entry, so a matched event is not written again below. Events with no factory or no match
        // stay in byId.
        Iterator<EventData> leftPayedRemoteEvents = byId.values().iterator();
        while(leftPayedRemoteEvents.hasNext()){
            EventData event = leftPayedRemoteEvents.next();
            IEventFactory factory = EventFactoryRegistry.getFactory(event.getType(), event.subtype);
            if (factory != null) {
                ContentResolver resolver = getContext().getContentResolver();
                List<EventData> matches = factory.queryAll(resolver, event);
                if (matches != null && !matches.isEmpty()){

                    // More than one match is only logged; every match is still merged and written.
                    if (matches.size() > 1){
                        Log.e("EventsSyncAdapter", "found " + matches.size() + " events matched to " + event + ". Please report this and fixme me!!");
                    }
                    for (EventData matched : matches){
                        matched.mergeFrom(event);
                        payedEvents.add(matched);

                    }
                    leftPayedRemoteEvents.remove();
                }
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Operation order in the batch: matched local rows first, then rewritten pending rows,
        // then the unmatched remote events.
        for (EventData payedEvent : payedEvents){
            ops.add(payedEvent.buildOperation());

        }

        for (EventData pendingEvent : unPayedPendingEvents){
            pendingEvent.syncStatus = 1;
            ops.add(pendingEvent.buildOperation());
        }


        // Threads are keyed by event name and type, e.g. name "123" with type 2 gives "123:2", so
        // many events of one conversation collapse into one thread write.
        Map<String, ThreadData> extractedThreads = new HashMap<>();

        for (EventData event: byId.values()){
            // Ignored events contribute neither a thread nor a database write.
            if (event.isIgnored()){
                continue;
            }

            ThreadData thread = event.thread;
            if (thread != null){
                // Both branches store the current event's thread, so the last event seen for a key
                // decides which thread is written.
                if (extractedThreads.containsKey(event.name + ":" + event.getType())){
                    ThreadData th =extractedThreads.get(event.name + ":" + event.getType());
                    if (TextUtils.isEmpty(th.name)){
                        extractedThreads.put(event.name + ":" + event.getType(), thread);
                    } else {
                        extractedThreads.put(event.name + ":" + event.getType(), event.thread);
                    }
                } else {
                    extractedThreads.put(event.name + ":" + event.getType() ,thread);
                }
            }
            // Every event still in byId is written from the downloaded data through its own
            // operation.
            ops.add(event.buildOperation());
        }



        try {
            // A failure here is logged and marks the round as failed. The thread pass below still runs.
            getContext().getContentResolver().applyBatch("com.callmama.rcs.db.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
            eventBatchFailed = true;
        }

        // The list is reused for the thread pass and must be emptied so the event operations are
        // not applied a second time.
        ops.clear();

        // Each extracted thread is compared with the first local row that has the same number and
        // type. With no row it is inserted. If the row differs, it is updated only when the thread
        // allows INSERT_OR_UPDATE, or when the local name is empty and the new one is not. An
        // equal row is left alone.
        for (ThreadData th : extractedThreads.values()){
            String number = th.number;
            int type  = th.type;
            Cursor cursor = getContext().getContentResolver().query(ThreadsContract.THREADS_URI, ThreadsContract.THREADS_PROJECTION,
                    "th_number=? AND th_type=?",
                    new String[]{number, Integer.toString(type)}, null );
            ThreadData current = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    current = new ThreadData(cursor,0);
                }
                cursor.close();
            }
            if (current == null){
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        ThreadsContract.THREADS_URI);
                builder.withValues(th.toContentValues());
                ops.add(builder.build());
            } else if (!current.equals(th)){
                if (ThreadData.Operation.INSERT_OR_UPDATE.equals(th.allowedOperation)){
                    // The local row's id is put on th before the update operation is built from
                    // it.
                    th.id = current.id;
                    ops.add(th.buildUpdateOperation());
                } else if (TextUtils.isEmpty(current.name) && !TextUtils.isEmpty(th.name)){
                    th.id = current.id;
                    ops.add(th.buildUpdateOperation());
                }
            }


        }

        // A failure in the thread batch is only logged; it does not set eventBatchFailed, so it
        // never blocks storing the sync date.
        try {
            getContext().getContentResolver().applyBatch("com.callmama.rcs.db.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
        }
    }

    /**
     * The whole round runs only for a non-null account; extras, authority and provider are not
     * read. A failed download or batch increments syncResult.stats.numIoExceptions, which in turn
     * decides the FAILED flag written at the end.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AccountManager accountManager;


        accountManager = AccountManager.get(getContext());
        if (account != null) {
            // Announces the start by broadcast and account flag. Both are reversed at the end, or
            // before the process exits on an unknown range.
            Intent evint = new Intent("com.callmama.rcs.EVENTS_SYNC");
            evint.putExtra("com.callmama.rcs.EVENTS_SYNC", "com.callmama.rcs.EVENTS_SYNC_STARTED");
            getContext().sendBroadcast(evint);
            accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_STARTED", "true");

            final SyncState syncState = new SyncState();

            Cursor cursor = getContext().getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
                    EventsContract.EventColumns.EVENTS_PROJECTION,
                    "source_id >=0 AND sync>=1 OR deleted>=1", null, null
                );

            if (cursor != null) {

                // Column 1 is the id that is sent and later used as source_id. A row with column
                // 20 above zero goes to pendingIds and nothing else is checked. Otherwise a row
                // with column 15 above zero goes to retryIds when column 19 is above zero, or to
                // deletedIds when it is not. For example, 0, 1 and 2 in columns 20, 15 and 19 put
                // the row in retryIds. Rows with both column 20 and column 15 at zero are not
                // uploaded.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(1);
                    int syncStatus = cursor.getInt(20);

                    if (syncStatus > 0){
                        syncState.pendingIds.add(id);
                        continue;
                    }

                    int eventSync = cursor.getInt(15);

                    if (eventSync > 0){
                        int syncRetries = cursor.getInt(19);
                        if (syncRetries > 0){
                            syncState.retryIds.add(id);
                        } else {
                            syncState.deletedIds.add(id);
                        }
                    }
                }
                cursor.close();
            }

            cursor = getContext().getContentResolver().query(ThreadsContract.THREADS_URI,
                    ThreadsContract.THREADS_PROJECTION,
                    "th_sync>=1", null, null
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each flagged thread becomes a record holding its type (column 2), state 1
                    // when column 4 is above zero and 2 otherwise, and its number from column 1.
                    int type = cursor.getInt(2);
                    int isChat = cursor.getInt(4);
                    int recordState;
                    if (isChat > 0){
                        recordState = 1;
                    } else {
                        recordState = 2;
                    }
                    SyncState.SyncRecord syncRecord = new SyncState.SyncRecord(type, recordState, cursor.getString(1));
                    syncState.records.add(syncRecord);
                }
                cursor.close();
            }

            // Nothing is uploaded when all four lists are empty. A reply other than OK clears
            // nothing, so the same rows are collected and sent again next round.
            boolean uploadRequired = !syncState.pendingIds.isEmpty() || !syncState.retryIds.isEmpty() || !syncState.deletedIds.isEmpty() || !syncState.records.isEmpty();
                if (uploadRequired){

                    EventsUploadAction uploadAction = new EventsUploadAction(syncState);
                    HttpActionResponse response = HttpRequestSender.execute(getContext(), uploadAction);
                    if (response.getStatus() == HttpActionResponse.Status.OK){

                        if (!syncState.pendingIds.isEmpty()){

                            List<Long> pending = syncState.pendingIds;
                            pending.toString();
                            // Once the server has accepted them, the pending rows are deleted
                            // locally by source_id. The ids are numbers, so they are joined into
                            // the IN list without quoting.
                            getContext().getContentResolver().delete(
                                    EventsContract.EventColumns.EVENTS_URI,
                                    "source_id in (" + TextUtils.join(",", pending) + ")",
                                    null);

                        }

                        // Retry and deleted rows are kept but get sync 0, so the next round's
                        // query stops collecting them unless they are flagged again.
                        List<Long> updateList = new ArrayList<>(syncState.retryIds);
                        updateList.addAll(syncState.deletedIds);

                        if (!updateList.isEmpty()){
                            updateList.toString();
                            ContentValues values = new ContentValues();
                            values.put("sync", 0);
                            getContext().getContentResolver().update(
                                    EventsContract.EventColumns.EVENTS_URI,
                                    values,
                                    "source_id in (" + TextUtils.join(",", updateList) + ")",
                                    null);
                        }

                        List<String> recordList;

                        if (syncState.records.isEmpty()){
                            recordList = new ArrayList<>();
                        } else {
                            ArrayList<String> numbers = new ArrayList<>();
                            for (SyncState.SyncRecord record : syncState.records){
                                numbers.add(record.name);
                            }
                            recordList = numbers;
                        }

                        // Each thread number is quoted with sqlEscapeString before joining, e.g.
                        // 555 becomes '555', and these threads get th_sync 0.
                        if (!recordList.isEmpty()){

                            recordList.toString();
                            ArrayList<String> escapedNumbers = new ArrayList<>();
                            for (String number : recordList) {
                                escapedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
                            }
                            ContentValues threadValues = new ContentValues();
                            threadValues.put("th_sync", 0);
                            getContext().getContentResolver().update(
                                    ThreadsContract.THREADS_URI, threadValues,
                                    "th_number in (" + TextUtils.join(",", escapedNumbers) + ")", null);
                        }
                    }
                }

            AccountManager mAccountManager = AccountManager.get(getContext());
            String lastModifiedDate = mAccountManager.getUserData(account, "event_sync_last_date");
            boolean firstTimeEventSyncFinished = "true".equals(mAccountManager.getUserData(account,
                    "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"));

            ArrayList<EventData> deletedEvents = new ArrayList<>();
            ArrayList<EventData> recentlyReceivedEvents = new ArrayList<>();

            // The action is told whether the first full sync has not finished yet. The first
            // request asks for records 0 to 500 and, when a date is stored, sends it as
            // ifModifiedSince.
            EventDownloadAction action = new EventDownloadAction(getContext(), !firstTimeEventSyncFinished);
            action.recordStart = 0;
            action.recordEnd = 500;

            if (!TextUtils.isEmpty(lastModifiedDate)) {
                action.ifModifiedSince = lastModifiedDate;
            }

            EventIndex index;
            // Reset before any applyEventChanges call of this round, so only this round's batches
            // can fail it.
            eventBatchFailed = false;
            HttpActionResponse response = HttpRequestSender.execute(getContext(), action);
            boolean shouldBeLater = true;
            boolean rangeUnknown = false;
            String threadSyncDate = null;
            if (response.getStatus() == HttpActionResponse.Status.OK) {
                Map<String, String> headers = response.getHeaders();

                if (headers != null) {
                    // A missing Last-Modified header leaves lastModifiedDate null, and the isEmpty
                    // check below then keeps the stored date.
                    lastModifiedDate = headers.get("Last-Modified");
                    threadSyncDate = headers.get("X-Threads-Last-Modified");
                }

                String[] range = response.getValues();
                int rangeCount = -1;

                // The first returned value is read as the total record count. A missing or
                // unparsable value leaves -1.
                if (range != null && range.length > 0) {
                    try {
                        rangeCount = Integer.parseInt(range[0]);
                    } catch (NumberFormatException e) {
                        Log.w("EventsSyncAdapter", "Cannot parse range count", e);
                    }
                }

                shouldBeLater = false;

                Log.e("TESTY", "evencount " + rangeCount);

                if (rangeCount == -1) {
                    // With no count, when the application is neither in the foreground nor has the
                    // screen on, the finished broadcast is sent, the started flag is cleared and
                    // the process ends. The first response's body is not applied in either case.
                    if (!VippieApplication.foreground && !VippieApplication.screenOn){
                        evint = new Intent("com.callmama.rcs.EVENTS_SYNC");
                        evint.putExtra("com.callmama.rcs.EVENTS_SYNC", "com.callmama.rcs.EVENTS_SYNC_FINISHED");
                        getContext().sendBroadcast(evint);
                        accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_STARTED", "false");
                        System.exit(0);
                    }
                    // without a range count this round is neither stored nor counted as failed
                    rangeUnknown = true;
                } else if (rangeCount >= 500) {
                    // chunks are fetched from the newest down; a chunk is retried until it fails three times in a row
                    int failedAttempts = 0;
                    // For a count of 1200 the requests are 700–1200, 200–700 and 0–200; rangeCount
                    // then reaches 0 and the loop stops. A failed chunk leaves rangeCount
                    // unchanged, so the same range is requested again. The first 0–500 response
                    // body is not used here, because the chunks cover the whole range.
                    while (rangeCount > 0 && failedAttempts < 3) {
                        int recordEnd = rangeCount;
                        int recordStart = rangeCount - 500;
                        recordStart = Math.max(0, recordStart);
                        action.recordStart = recordStart;
                        action.recordEnd = recordEnd;
                        response = HttpRequestSender.execute(getContext(), action);
                        if (response.getStatus() == HttpActionResponse.Status.OK) {
                            index = (EventIndex) response.getBody();
                            List<EventData> backDeleted = collectDeletedEvents(index);
                            deletedEvents.addAll(backDeleted);

                            List<EventData> backReceived = collectPendingEvents(index);
                            recentlyReceivedEvents.addAll(backReceived);

                            applyEventChanges(index);
                            rangeCount = recordStart;
                            failedAttempts = 0;
                        } else {
                            failedAttempts++;
                        }
                    }
                    shouldBeLater = failedAttempts != 0;

                } else {

                    // Under 500 records, the first response already holds everything, so its body
                    // is applied without another request.
                    index = (EventIndex) response.getBody();

                    List<EventData> backDeleted = collectDeletedEvents(index);
                    deletedEvents.addAll(backDeleted);

                    List<EventData> backReceived = collectPendingEvents(index);
                    recentlyReceivedEvents.addAll(backReceived);

                    applyEventChanges(index);

                    shouldBeLater = false;
                }

            } else {
                // 304 Not Modified counts as success with nothing to apply: the previously stored
                // date is written back and the follow-up steps run on empty lists. Any other
                // failure code marks the round for retry.
                shouldBeLater = response.getCode() != 304;
            }

            shouldBeLater = shouldBeLater || eventBatchFailed;
            // The success path needs no download failure, no failed event batch and a known range
            // count. With an unknown count and no failure, neither branch runs and nothing is
            // counted.
            if (!shouldBeLater && !rangeUnknown) {
                if (!TextUtils.isEmpty(lastModifiedDate)) {
                    mAccountManager.setUserData(account, "event_sync_last_date", lastModifiedDate);
                }

                Map<String, EventData> commands = new TreeMap<>();

                // Deleted events whose data1 contains "phones" are dispatched at once. Those
                // containing "blocked", which also covers "unblocked", have the text after the
                // first colon parsed as JSON. The "unblocked" value wins over "blocked" when both
                // are present. For example, data1 "x:{\"blocked\":\"42\"}" gives key "42". The
                // TreeMap keeps only the last event per key and dispatches them in key order.
                for (EventData event : deletedEvents) {
                    String data1 = event.getValue("data1");
                    if (data1.contains("phones")) {
                        dispatchCommand(event);
                    } else if (data1.contains("blocked") || data1.contains("unblocked")) {
                        try {
                            JSONObject contactsJson = new JSONObject(data1.substring(data1.indexOf(":") + 1));

                            String key = null;
                            if (contactsJson.has("blocked")) {
                                key = contactsJson.getString("blocked");
                            }
                            if (contactsJson.has("unblocked")) {
                                key = contactsJson.getString("unblocked");
                            }

                            commands.put(key, event);
                        } catch (JSONException e) {
                            Log.e("EventsSyncAdapter", "Error during processing command", e);
                        }
                    }
                }

                for (EventData command : commands.values()) {
                    dispatchCommand(command);
                }

                // The received ids are sent as a JSON array under "id", e.g. ids 3 and 8 give
                // {"id":[3,8]}. A JSON error is only printed, and a reply other than OK leaves
                // readStatus unchanged.
                if (!recentlyReceivedEvents.isEmpty()){
                    try {
                        List<Integer> remoteIds = new ArrayList<>();
                        for (EventData event : recentlyReceivedEvents){
                            remoteIds.add(event.id);
                        }
                        JSONObject body = new JSONObject();
                        body.put("id",new JSONArray("[" + TextUtils.join(",", remoteIds) + "]"));
                        EventHttpAction readEventsHttpAction = new EventHttpAction("setRead", body);
                        HttpActionResponse readResponse = HttpRequestSender.execute(getContext(), readEventsHttpAction);
                        boolean canMarkEventsAsRead = readResponse.getStatus() == HttpActionResponse.Status.OK;
                        if (canMarkEventsAsRead) {
                            for (EventData event : recentlyReceivedEvents) {
                                event.readStatus = 2;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ArrayList<ContentProviderOperation> cleanupOps = new ArrayList<>();

                // After every successful round, local rows with source_id -1 and type 1 are
                // deleted, whatever the command and read-mark steps did.
                ContentProviderOperation.Builder  builder = ContentProviderOperation.newDelete(
                        EventsContract.EventColumns.EVENTS_URI);
                builder.withSelection("source_id is -1 AND type = 1", null);
                cleanupOps.add(builder.build());
                try {
                    getContext().getContentResolver().applyBatch("com.callmama.rcs.db.provider", cleanupOps);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
                }
            } else if (shouldBeLater) {
                // Counting an I/O error makes syncResult.hasError() true below, so the FAILED flag
                // is set.
                syncResult.stats.numIoExceptions ++;
            }

            // The thread pull does not depend on whether the event download succeeded. It runs
            // whenever the threads header is present and differs from the stored date, and it asks
            // for changes since that stored date, which is null the first time.
            if (!TextUtils.isEmpty(threadSyncDate)) {
                AccountManager mAManager = AccountManager.get(getContext());
                String syncDate = mAManager.getUserData(account, "event_sync_thread_last_date");

                if(!threadSyncDate.equals(syncDate)) {

                    ThreadsDownloadAction threadsDownloadAction = new ThreadsDownloadAction(syncDate);
                    HttpActionResponse threadDownloadResponse = HttpRequestSender.execute(getContext(), threadsDownloadAction);
                    if (threadDownloadResponse.getStatus() == HttpActionResponse.Status.OK) {
                        Map<String,ThreadData> receivedThreads = (Map<String, ThreadData>) threadDownloadResponse.getBody();
                        if (receivedThreads != null && !receivedThreads.isEmpty()){
                            ArrayList<String> escapedNames = new ArrayList<>();
                            for (String threadNumber : receivedThreads.keySet()) {
                                escapedNames.add(DatabaseUtils.sqlEscapeString(String.valueOf(threadNumber)));
                            }
                            String names = TextUtils.join(",", escapedNames);
                            cursor = getContext().getContentResolver().query(ThreadsContract.THREADS_URI, ThreadsContract.THREADS_PROJECTION,
                                    "th_number in ("
                                            + names
                                            + ")", null, null);
                            if (cursor != null){
                                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                while (cursor.moveToNext()){
                                    ThreadData local = new ThreadData(cursor, 0);
                                    // Server threads are keyed by number. A local row changes only
                                    // when the server entry has the same type and a different
                                    // archived flag, and only that flag is copied. A row whose id
                                    // is -1 is inserted instead of updated.
                                    ThreadData remote = receivedThreads.get(local.number);
                                    if (remote != null && remote.type == local.type){
                                        if (!(local.isArchived == remote.isArchived)){
                                            local.isArchived = remote.isArchived;
                                            ContentProviderOperation operation;
                                            long id = local.id;
                                            if (id == -1){
                                                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                                                        ThreadsContract.THREADS_URI);
                                                builder.withValues(local.toContentValues());
                                                operation = builder.build();
                                            } else {
                                                ContentProviderOperation.Builder builder;
                                                builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ThreadsContract.THREADS_URI,Long.toString(id)));
                                                builder.withValues(local.toContentValues());
                                                operation = builder.build();
                                            }
                                            operations.add(operation);
                                        }
                                    }
                                }

                                cursor.close();

                                if (!operations.isEmpty()){
                                    try {
                                        getContext().getContentResolver().applyBatch("com.callmama.rcs.db.provider", operations);
                                    } catch (RemoteException | OperationApplicationException e) {
                                        Log.e("EventsSyncAdapter", "Cannot apply batch changes for ", e);
                                    }
                                }
                            }
                        }
                        // The new date is stored after any OK reply, even when the map was empty
                        // or the batch failed, so those changes are not asked for again.
                        mAManager.setUserData(account, "event_sync_thread_last_date", threadSyncDate);
                    }
                }

            }

            // In this method only the numIoExceptions increment makes hasError true. The
            // first-time flag is written once and is what later rounds read to build the download
            // action.
            if (!syncResult.hasError()) {
                boolean firstSyncFinished = !TextUtils.isEmpty(
                        accountManager.getUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                if (!firstSyncFinished) {
                    accountManager.setUserData(account, "com.callmama.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED", "true");
                }
                accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED", "true");
                accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_FAILED", "false");
            } else {
                accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED", "true");
                accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_FAILED", "true");
            }
            // Finish announcement, sent on both outcomes; the started flag goes back to false.
            evint = new Intent("com.callmama.rcs.EVENTS_SYNC");
            evint.putExtra("com.callmama.rcs.EVENTS_SYNC", "com.callmama.rcs.EVENTS_SYNC_FINISHED");
            getContext().sendBroadcast(evint);
            accountManager.setUserData(account, "com.callmama.rcs.EVENTS_SYNC_STARTED", "false");
        }
    }

}

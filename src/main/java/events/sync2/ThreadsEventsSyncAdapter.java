package events.sync2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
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

import org.json.JSONException;
import org.json.JSONObject;

import app.command.CommandHandler;
import app.command.CommandRegistry;

import app.events.ThreadsContract;
import app.attachment.events.EventFactoryRegistry;
import events.processor.EventProcessor;
import events.processor.EventProcessors;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

/**
 * Downloads events, merges them into the events provider, inserts or updates their threads, then
 * runs the commands carried by events marked deleted.
 */
public class ThreadsEventsSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * These settings are static and shared by every instance. Each getInstance call overwrites
	 * them, so a sync uses the values from the latest call.
	 */
	public static String userKey;
	public static String lastModified;
	public static boolean forceFullSync;
	public static Context appContext;
	public static ThreadsEventsSyncAdapter inst;
	
	public ThreadsEventsSyncAdapter(Context context, boolean autoInitialize, String key, String lastModif, boolean force) {
		super(context, autoInitialize);
		lastModified = lastModif;
		userKey = key;
		forceFullSync = force;
		appContext = context;
	}

    /**
     * Only one adapter is created, and autoInitialize matters only on the first call. Later calls
     * just refresh the static settings.
     */
    public static ThreadsEventsSyncAdapter getInstance(Context context, boolean autoInitialize, String key, String lastModif, boolean force) {
        if (inst == null) {
            inst = new ThreadsEventsSyncAdapter(context, autoInitialize, key, lastModif, force);
        } else {
            lastModified = lastModif;
            userKey = key;
            forceFullSync = force;
            appContext = context;
        }
        return inst;
    }

    /**
     * Passes the event's data1 text to the handler registered under id -1. Does nothing when no
     * such handler exists.
     */
    public final void dispatchCommand(EventData event){
		CommandHandler command = CommandRegistry.handlersById.get(-1);
		
		if(command != null){
			String commands = event.getValue("data1");		
			command.execute(appContext, event.number, commands);
		}
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		
		// Without an account nothing runs, not even the start and finish broadcasts.
		if(account!=null){
			Intent started = new Intent("com.callmama.rcs.EVENTS_SYNC");
			started.putExtra("com.callmama.rcs.EVENTS_SYNC", "com.callmama.rcs.EVENTS_SYNC_STARTED");		
			getContext().sendBroadcast(started);
	
			EventsSyncRequest request=new EventsSyncRequest(userKey, appContext, lastModified, forceFullSync);
			HttpActionResponse response = HttpRequestSender.execute(appContext, request);
			
			SharedPreferences sharedPreferences = appContext.getSharedPreferences("PastSynchronizationPreference",
			        Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    // This flag is stored before the response is checked, so it is set even when the sync
		    // fails.
		    editor.putBoolean("EnableToSync", true);
		    editor.apply();
		    
			boolean hasError = true;
			// an unknown range count is neither processed nor counted as an error
			boolean rangeUnknown = false;
			
			ArrayList<EventData> toBeRemoved = new ArrayList<>();
			
			if (response.getStatus() == HttpActionResponse.Status.OK) {
				
				String[] headerCount = response.getValues();
				
				int count = -1;
				
				try{
					if (headerCount != null && headerCount.length > 0){
						count = Integer.parseInt(headerCount[0]);
					}
				} catch (NumberFormatException e){
					Log.w("ThreadsEventsAdapter", "Cannot parse range count", e);
				}
				
				// With a count of 500 or more the events are skipped, yet the sync still counts as
				// successful and the cleanup below runs.
				if(count != -1){
					if (count < 500)
					{
						EventIndex index = (EventIndex) response.getData();
						// Iterating a copy lets deleted events be removed from index.byId inside
						// the loop. TreeMap keeps them in ascending id order.
						TreeMap<Integer, EventData> indexedEvents = new TreeMap<>(index.byId);
						ArrayList<EventData> deletedEvents = new ArrayList<>();
						for (EventData event : indexedEvents.values()) {
							if (event.isDeleted()) {
								deletedEvents.add(event);
								index.byId.remove(event.id);
								index.byKey.remove(event.getKey());
							}
						}
						toBeRemoved.addAll(deletedEvents);
						// Rebuilt after the removals so deleted events take no part in the merge
						// or insert steps.
						indexedEvents = new TreeMap<>(index.byId);

						if (!indexedEvents.isEmpty()) {
							
							// Processors see the index only after deleted events have been removed
							// from it.
							for (EventProcessor processor : EventProcessors.processors) {
								processor.processBatch(getContext(), index);
							}

							// One placeholder per id, so three ids give "conf_id IN (?,?,?)" with
							// the ids as arguments.
							String[] selectionArgs = new String[indexedEvents.size()];
							List<String> args = new ArrayList<>();
							int i = 0;
							for (Map.Entry<Integer, EventData> entry : indexedEvents.entrySet())
							{
								args.add("?");
								selectionArgs[i] = String.valueOf(entry.getKey());
								i++;
							}
							String selection = "conf_id IN (" + TextUtils.join(",", args) + ")";
							Cursor query = getContext().getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
									EventsContract.EventColumns.EVENTS_PROJECTION, selection, selectionArgs, null);
							
							ArrayList<EventData> eventsToUpdate = new ArrayList<>();
							if (query != null)
							{
								while (query.moveToNext()){
									IEventFactory factory = EventFactoryRegistry.getFactory(query.getInt(6),
											query.getInt(7));
									if (factory != null) {
										EventData eventFromCursor = factory.fromCursor(query);

										EventData updatEvent = indexedEvents.get(eventFromCursor.id);
										if (updatEvent != null)
										{
											eventFromCursor.mergeFrom(updatEvent);
											eventsToUpdate.add(eventFromCursor);
											// Matched events leave indexedEvents, so only
											// unmatched ones reach the next pass.
											indexedEvents.remove(eventFromCursor.id);
										}
										else {
											android.util.Log.e(
													"ThreadsEventsAdapter","Cannot handle this event!! Fix me event for sourceId:"+eventFromCursor.id+" event:"+eventFromCursor);
										}
									}
								}
								query.close();
							}

							//processing new events
							for (Iterator<EventData> eventDataIterator = indexedEvents.values().iterator(); eventDataIterator.hasNext();) {
								EventData eventData = eventDataIterator.next();
								IEventFactory factory = EventFactoryRegistry.getFactory(eventData.getType(),
										eventData.subtype);
								// Events with no factory, or with no matching rows, stay in
								// indexedEvents and are inserted below as new.
								if (factory != null) {
									List<EventData> dbEventDatas = factory.queryAll(appContext.getContentResolver(), eventData);
									if (dbEventDatas != null && !dbEventDatas.isEmpty())
									{
										if (dbEventDatas.size() > 1) {
											android.util.Log.e("ThreadsEventsAdapter", "found " + (dbEventDatas.size()) + " events matched to " + eventData + ". Please report this and fixme me!!");
										}
										// Every matching row is merged and updated, even when more
										// than one matches.
										for (EventData dbEventData : dbEventDatas) {
											dbEventData.mergeFrom(eventData);
											eventsToUpdate.add(dbEventData);
										}
										eventDataIterator.remove();
									}
								}
							}

							ArrayList<ContentProviderOperation> updateBatch = new ArrayList<>();
							for (EventData event : eventsToUpdate) {
								updateBatch.add(event.buildOperation());
							}
							
							HashMap<String, ThreadData> threads = new HashMap<>();
							
							// Ignored events are neither inserted nor allowed to add their thread.
							// Threads are kept once per address and type, and the last one seen
							// wins.
							for (EventData event : indexedEvents.values()) {
								
								if(event.isIgnored()){
									// don't add
								} else {
									
									ThreadData thread = event.thread;
									if (thread != null) {
										threads.put(event.number+":"+event.getType(), thread);
									}
									updateBatch.add(event.buildOperation());	
								}							
							}
							
							// Events are written before threads are looked up. A failure here is
							// only logged, and the thread pass still runs.
							try {
								appContext.getContentResolver()
								.applyBatch("com.callmama.rcs.db.provider", updateBatch);
							} catch (RemoteException | OperationApplicationException e) {
								android.util.Log.e("ThreadsEventsAdapter", "Cannot apply batch changes for ", e);
							}
							
							// The list is reused for the thread operations.
							updateBatch.clear();
							
							for (ThreadData thread : threads.values()) {
								String number = thread.number;
								int type = thread.type;
								
								Cursor threadCursor = appContext.getContentResolver().query(
										ThreadsContract.THREADS_URI,
										ThreadsContract.THREAD_PROJECTION,
										"th_number=? AND th_type=?",
										new String[]{number, Integer.toString(type)}, null);
								
								ThreadData savedThread = null;
								
								if (threadCursor != null) {
									if(threadCursor.moveToFirst()){
										savedThread = new ThreadData(threadCursor, 0);
									}
									threadCursor.close();
								}
								
								// New threads are inserted whatever their allowedOperation.
								if (savedThread == null) {
									ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ThreadsContract.THREADS_URI);
									builder.withValues(thread.toContentValues());
									updateBatch.add(builder.build());
									
								} else {									
									// An existing thread is updated only when it differs from the
									// stored one and allows INSERT_OR_UPDATE. It takes the stored
									// row id.
									if (!savedThread.equals(thread) && ThreadData.Operation.INSERT_OR_UPDATE.equals(thread.allowedOperation)) {
										thread.id = savedThread.id;
										updateBatch.add(thread.buildUpdateOperation());
									}
								}
							}
							
							try {
								appContext.getContentResolver().applyBatch("com.callmama.rcs.db.provider", updateBatch);
							} catch (RemoteException | OperationApplicationException e) {
								android.util.Log.e("ThreadsEventsAdapter", "Cannot apply batch changes for ", e);
							}
						}
					}			
					hasError = false;
				} else {
					rangeUnknown = true;
				}
			}
			
			if(!hasError){
				// Keyed by number, so for each number only the block or unblock event with the
				// highest id is dispatched, in number order.
				TreeMap<String, EventData> blocks = new TreeMap<>();
				
				for (EventData event : toBeRemoved) {
					String commands = event.getValue("data1");					
					// Phone commands are dispatched at once, in ascending id order.
					if(commands.contains("phones")){
						dispatchCommand(event);
					} else if(commands.contains("blocked") || commands.contains("unblocked")){
						try {
							// Parses the JSON after the first colon. If both keys are present,
							// "unblocked" decides the number.
							JSONObject json = new JSONObject(commands.substring(commands.indexOf(":")+1));
							
							String number = null;
							
							if(json.has("blocked")){
								number = json.getString("blocked");
							}
							
							if(json.has("unblocked")){
								number = json.getString("unblocked");
							}
							
							blocks.put(number, event);
						} catch (JSONException e) {
							android.util.Log.e("ThreadsEventsAdapter", "Error during processing command", e);
						}	
					}			
				}
				
				for (EventData block : blocks.values()) {
					dispatchCommand(block);
				}
				
				ArrayList<ContentProviderOperation> operations = new ArrayList<>();
					
				// Rows with source_id -1 and type 1 are deleted after every successful sync.
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.EventColumns.EVENTS_URI);
				builder.withSelection("source_id is -1 AND type = 1", null);
				operations.add(builder.build());
				
				try {
					appContext.getContentResolver()
					.applyBatch("com.callmama.rcs.db.provider", operations);
				} catch (RemoteException | OperationApplicationException e) {
					android.util.Log.e("ThreadsEventsAdapter", "Cannot apply batch changes for ", e);
				}
			} else if (!rangeUnknown) {
				syncResult.stats.numIoExceptions++;
			}
			
			// The finished flag and broadcast are sent whether or not the sync succeeded.
			AccountManager.get(getContext()).setUserData(account, "com.callmama.rcs.EVENTS_SYNC_FINISHED","true");
			
			Intent done = new Intent("com.callmama.rcs.EVENTS_SYNC");			
			done.putExtra("com.callmama.rcs.EVENTS_SYNC", "com.callmama.rcs.EVENTS_SYNC_FINISHED");		
			getContext().sendBroadcast(done);
		}
	}
}

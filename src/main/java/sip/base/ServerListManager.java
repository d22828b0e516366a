/*
 * Keeps the map from number prefixes to SIP server hosts, plus the TURN server, both fetched from
 * a web endpoint. init2 either reloads the cached list (push path) or calls startSync, which runs
 * a background ServerSyncTask. The task downloads the list and falls back to the local cache file
 * on a short reply. It parses the list with storeServers into the account data and the ServerTable
 * trie, then writes it back to the cache. lookupServer picks a server by longest prefix of a
 * destination, and the task applies TURN and SIP server changes, restarting or re-registering the
 * SIP stack as needed.
 */
package sip.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import app.core.net.HttpClient;
import app.net.TaskCallback;
import app.net.WorkerThread;
import app.contact.service.SipService;
import app.contact.service.SipStartRunnable;
import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import app.settings.callbacks.SettingsStore;

import lib.voip.log.AppLog;
import util.Trie;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipManager;

public class ServerListManager {
	public ServerTable serverTable = new ServerTable();
	/**
	 * Holds host:port of the TURN server, or empty when the last parsed list had no turn entry.
	 */
	public String turnServer = "";
	public static ServerListManager instance;
	/**
	 * This port is appended to every TURN host read from the list.
	 */
	public static final String defaultPort = ""+3478;
	public int serverCounter = 0;
	/**
	 * Marks a running sync, so startSync drops a second request that arrives while one is in
	 * progress.
	 */
	public Boolean syncing = false; 

	/**
	 * Stays null until a sync task finishes, then holds whether that run's fetch and parse
	 * succeeded.
	 */
	public Boolean syncSucceeded;

	public final boolean hasTurnServer() {
		return !TextUtils.isEmpty(turnServer);
	}

	public ServerListManager() {
		serverCounter = 0;
	}

	public static ServerListManager getInstance() {
		if (instance == null) {
			instance = new ServerListManager();
		}
		return instance;
	}

	/**
	 * Nulling the trie makes the next lookupServer rebuild it from the now empty account data, so
	 * lookups fall back to the configured SIP server.
	 */
	public void clearServers() {
		turnServer = "";
		serverTable.trie = null;
		Context context = VippieApplication.instance;
		if (AccountAuthenticator.hasAccount(context)) {
			Account account = AccountAuthenticator.getAccount(context);
			AccountManager accountManager = AccountManager.get(context);
			accountManager.setUserData(account, "sip.serverList", "");
		}
	}

	/**
	 * Rebuilds the trie from account data when it is null, then walks the destination one
	 * character at a time and climbs parent links to a node marked terminal. Example: with
	 * prefixes 48 and 4812, destination 48123 stops at 4812 and returns its host. Destination 4899
	 * stops at 48. Any destination with no match returns the account's SIP server.
	 */
	public String lookupServer(String destination) {
		SettingsMarker account = VippieApplication.getAccount();
		if (serverTable.trie == null) {
			Context context = VippieApplication.instance;
			if (AccountAuthenticator.hasAccount(context)) {
				String jsonServers = AccountManager.get(context).getUserData(
						AccountAuthenticator.getAccount(context), "sip.serverList");
				serverTable.storeServers(jsonServers);
			} else {
				serverTable.trie = new Trie();
			}
		}

		// longest prefix match: follow the destination as deep as it matches,
		// then go back up to the nearest node that holds a server
		Map children = serverTable.trie.root.children;
		Trie.Node node = null;
		for (int i = 0; i < destination.length(); i++) {
			char c = destination.charAt(i);
			if (!children.containsKey(c)) {
				break;
			}
			node = (Trie.Node) children.get(c);
			children = node.children;
		}
		while (node != null && !node.terminal) {
			node = node.parent;
		}
		String dnsName = node != null ? node.value : "";

		if (TextUtils.isEmpty(dnsName)) {
			dnsName = ((AppSettings) account).getSipServer();
		}
		return dnsName;	
	}

	public final void startSync() {
		synchronized(syncing) {
			if (syncing) {
				Log.e("SipServersManager", "sync in progress droping new request!");
				return;
			} else {
				syncing = true;
			}
		}
		TaskCallback task = new TaskCallback() {};
		ServerSyncTask thread = new ServerSyncTask();
		thread.callback = task;
		thread.start();
	}


	public class ServerSyncTask extends WorkerThread {	

		public ServerSyncTask() {}

		@Override
		public void run(){
			Log.i("SipServersManager", "reading servers from webserver");

			HttpClient client = new HttpClient();
			boolean succeeded = false;

			// Each break sync in this labeled block skips the remaining steps and leaves succeeded
			// false; a failed cache write does not.
			sync: {
				String result;
				try {
					result = client.fetch(null, VippieApplication.getDataManager().buildUrl("/balancing.ashx"));
				} catch (Exception e) {
					Log.e("SipServersManager", "", e);
					break sync;
				}

				// A reply under 10 characters is replaced by the cached list. If there is no
				// cache, the empty string fails JSON parsing and the sync fails.
				if (result.length() < 10) {
					result = readCachedServers();
				}

				try {
					storeServers(result);
				} catch (JSONException e) {
					Log.e("SipServersManager", "", e);
					break sync;
				}

				try {
					FileOutputStream fos = VippieApplication.instance.openFileOutput("vservlist", Context.MODE_PRIVATE);
					fos.write(result.getBytes());
					fos.close();
				} catch (IOException e) {
					Log.e("SipServersManager", "", e);
				}
				Log.i("SipServersManager", "reading servers from webserver done");
				succeeded = true;
			}

			syncSucceeded = succeeded;

			// Settings are applied under the manager's lock, the same lock init2 takes.
			if (syncSucceeded)
				synchronized (ServerListManager.this) {

					boolean needSipReset = false;
					boolean needRestart = false;

					SettingsMarker account = VippieApplication.getAccount();

					AppSettings settings = (AppSettings) account;
					String s = settings.getSipServer();	
					String serverAddr = lookupServer(settings.getUsername());

					String oldTurn = settings.getTurnServer();
					// oldTurn is read before applyTurnSettings overwrites the stored value; a
					// different TURN server needs a full SIP stack restart.
					applyTurnSettings();
					if (!turnServer.equals(oldTurn)) {
						needRestart = true;
					}

					// Only a non-empty, different server is stored. Because lookupServer falls
					// back to the current setting, a username with no matching prefix causes no
					// change.
					if (!TextUtils.isEmpty(serverAddr) && !s.equals(serverAddr)) {
						needSipReset = true;
						if (settings.settingsStore.setString("settings_key_sip_server", serverAddr)) {
							settings.settingsStore.saveToDefaultPrefs();
							AppLog.LOG.v("Stored sip server");
						} else {
							AppLog.LOG.warn("Couldn't store sip server");
						}							
					}

					// A restart deinitializes and reopens the SIP manager and registers again,
					// which also covers a server change. Without a restart, a server change only
					// posts a start runnable, and only while the manager has an active context.
					if (needRestart) {
						SipManager2 sipManager = SipManager.getInstance();

						((SipManager)sipManager).deinit();

						try {
							sipManager = SipManager.getInstance();
							((SipManager)sipManager).open(false);
							VippieApplication.triggerRegister();
						} catch (SipManager2.TransportException e) {
							Log.e("SipServersManager", "Problem starting sipManager");        	
						}

					} else {
						if (needSipReset) {
							SipManager sipManager = (SipManager)SipManager.getInstance();

							if (sipManager  == null) {
								throw new NullPointerException();
							}

							if (sipManager.activeContext != null) {
								SipService.serviceHandler.post(new SipStartRunnable());
							}
						}
					}	
					// The counter is reset after each successful sync; init2 increments it on each
					// non-push call.
					serverCounter = 0;
				}
			// Cleared whether or not the sync succeeded, so a failed run does not block later
			// syncs.
			synchronized(syncing) {
				syncing = false;
			}
		}
	}	

	/**
	 * Returns 0 on every path. A push call only loads the cached list, with no network or settings
	 * change. Any other call increments serverCounter and starts a sync unless the checks below
	 * return early, for example when the turn-from-API setting is disabled.
	 */
	public int init2(Boolean fromPush) {		

		Log.i("SipServersManager", "called init(), serverCounter: " + serverCounter);
		if (fromPush) {
			String result = readCachedServers();
			try {
				storeServers(result);
			} catch (JSONException e) {
				Log.e("SipServersManager", "problem parsing servers for push", e);
			}
		} else {
			synchronized(this) {
				serverCounter++;

				boolean forceLookup = serverTable.trie == null;  
				if (!forceLookup && serverCounter < 0) {
					return 0;
				}

				if (((AppSettings) VippieApplication.getAccount()).settingsStore.items
						.get("settings_key_turn_from_api_disabled").getBooleanValue()) {
					return 0;
				}

				startSync();
			}
		}

		return 0;
	}

	/**
	 * Expects an object with a servers value holding an array of prefix/dns objects and an
	 * optional turn field. A missing servers value throws before anything is stored. A missing
	 * turn clears turnServer. For example, turn h gives h:3478.
	 */
	public final void storeServers(String serverList) throws JSONException {
		JSONObject json = new JSONObject(serverList);
		String servers = json.getString("servers");
		Context context = VippieApplication.instance;
		if (AccountAuthenticator.hasAccount(context)) {
			Account account = AccountAuthenticator.getAccount(context);
			AccountManager.get(context).setUserData(account, "sip.serverList", servers);
		}
		serverTable.storeServers(servers);
		try {
			json = new JSONObject(serverList);
			turnServer = json.getString("turn") + ":" + defaultPort;
		} catch (JSONException e) {
			turnServer = "";
		}  
	}

	/**
	 * TURN is enabled and forced only when a TURN server is known. STUN mode is set to 0 when
	 * there is a server and 1 when there is none, and the result is saved to default preferences.
	 */
	public final void applyTurnSettings() {
		SettingsStore settingsStore = ((AppSettings) VippieApplication.getAccount()).settingsStore;
		settingsStore.items.get("settings_key_enabled_turn").setBooleanValue(hasTurnServer());
		settingsStore.items.get("settings_key_forced_turn").setBooleanValue(hasTurnServer());
		settingsStore.items.get("settings_key_turn_server").value = turnServer;
		settingsStore.items.get("settings_key_stun_mode").setInt(hasTurnServer() ? 0 : 1);
		settingsStore.saveToDefaultPrefs();
	}

	/**
	 * Returns an empty string when the cache file is missing or cannot be read.
	 */
	public final String readCachedServers() {
		String result = "";
		try {
			FileInputStream instream = VippieApplication.instance.openFileInput("vservlist");
			InputStreamReader inputreader = new InputStreamReader(instream);
			char data[] = new char[instream.available()];
			inputreader.read(data);
			result = new String(data);
			inputreader.close();
			instream.close();
		} catch (IOException e) {
			Log.e("SipServersManager", "", e);
		}
		return result;
	}	
	
}

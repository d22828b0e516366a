/*
 * A background thread that sends one search to the server's /search.ashx path and parses the reply
 * as a JSON array of users. The search type is the parameter name and the query is its value. The
 * list is reported through the owner's callback method for that type, and avatar downloads are
 * queued on the owner's handler. An empty or failed reply is reported as onSearchError.
 */
package app.search;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

import util.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.voip.log.AppLog;
import app.core.net.HttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.features.search.FoundUser;

public class SearchRequestThread extends Thread {
	public final SearchController owner;
	public final String searchType;
	public final String query;

	public SearchRequestThread(SearchController owner, String searchType,
			String query) {
		super();
		this.owner = owner;
		this.searchType = searchType;
		this.query = query;

	}

	@Override
	public void run() {
		ArrayList<NameValuePair> params = new ArrayList<>(2);
		// For example, a phone search for 5550100 sends the single pair pn=5550100.
		params.add(new BasicNameValuePair(searchType, query));

		HttpClient httpc = new HttpClient();
		String protocol = "/search.ashx";

		String entity = null;
		try {
			String url = VippieApplication.getDataManager().buildUrl(protocol);
			entity = httpc.execute(params, null, url, null).body;

		} catch (Exception e) {
			AppLog.logger.error("Error deactivating account ", e);
		}
		;
		if (StringUtils.isEmpty(entity)) {
			owner.callback.onSearchError();
		} else {
			ArrayList<FoundUser> users = new ArrayList<>();
			try {
				JSONArray array = new JSONArray(entity);
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject item = array.getJSONObject(i);
						// A bad element is logged and skipped, and the rest of the array is still
						// read.
						users.add(new FoundUser(item));
					} catch (Exception e) {
						AppLog.logger.error("UserSearch: error parsing found user as JsonObject", e);
					}
				}
			} catch (JSONException e) {
				// A reply that is not a JSON array still reaches the callbacks below, with an
				// empty list.
				AppLog.logger.error("UserSearch: error parsing response as JsonArray", e);
			}

			// Each type goes to its own callback method, although SearchContactCallback shows
			// every list the same way.
			if ("q".equals(searchType)) {
				owner.callback.onAllUsersFound(users);
			} else if ("em".equals(searchType)) {
				owner.callback.onEmailFound(users);
			} else if ("pn".equals(searchType)) {
				owner.callback.onNumberFound(users);
			} else if ("un".equals(searchType)) {
				owner.callback.onVippieIdFound(users);
			}

			// queue a thumbnail download for every found user with an avatar
			if (users.size() > 0) {
				// Clearing pending what 1 messages first drops thumbnail downloads still queued
				// from an earlier search.
				owner.handler.removeMessages(1);
				for (FoundUser user : users) {
					if (user.fileExist && !TextUtils.isEmpty(user.login)) {
						Message msg = owner.handler.obtainMessage(1, user.login);
						owner.handler.sendMessage(msg);
					}
				}
			}

			// a single result gets its full-size avatar instead
			if (users.size() == 1) {
				FoundUser user = users.get(0);
				// Removing what 1 here also cancels the thumbnail the loop above just queued for
				// this same user, as well as any older ones.
				owner.handler.removeMessages(3);
				owner.handler.removeMessages(1);
				if (user.fileExist && !TextUtils.isEmpty(user.login)) {
					Message msg = owner.handler.obtainMessage(3, user.login);
					owner.handler.sendMessage(msg);
				}
			}
		}
		String message = "Response: \n" + entity;
		AppLog.logger.debug(message);

	}

}

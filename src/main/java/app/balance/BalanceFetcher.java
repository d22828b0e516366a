/*
 * Background thread that posts the account login and password to the balance endpoint, parses the
 * reply as JSON and passes it to the handler, bonuses first and balance second.
 */
package app.balance;

import java.util.ArrayList;

import app.core.net.HttpClient;
import app.settings.callbacks.AppSettings;

import lib.voip.log.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class BalanceFetcher extends Thread {
	public final BalanceHandler handler;

	public BalanceFetcher(BalanceHandler handler) {
		super();
		this.handler = handler;
	}

	public void run() {
		HttpClient client = new HttpClient();

		AppSettings prefs = (AppSettings) VippieApplication.getAccount();

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>(2);
		args.add(new BasicNameValuePair("l", prefs.getLogin()));
		args.add(new BasicNameValuePair("p", prefs.getPassword()));

		String url = VippieApplication.getDataManager().buildUrl("/balance.ashx");
		String text = client.execute(args, null, url, null).body;
		try {
			Logger.Default.debug("VippieBalance: " + text);
			JSONObject reply = new JSONObject(text);
			// In this order listeners get onBalanceLoaded before onBalanceChanged, and both
			// callbacks run on this background thread.
			handler.parseBonuses(reply);
			handler.parseBalance(reply);
		} catch (JSONException e) {
			// Only a body that is not a JSON object ends up here, because both parse methods catch
			// their own missing-field errors.
			Logger.Default.error("VippieBalance error parsing webapi balance response", e);
		}
	}
}

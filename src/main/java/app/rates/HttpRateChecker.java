/*
 * Looks up call and SMS rates for a phone number with an HTTP POST and reports them to registered
 * listeners. checkRate creates an HttpActionTask: its createRequest builds the request, and its
 * onResponse parses the JSON reply. notifyListeners then wraps the values in one RateInfo and
 * gives that same object to every listener. The listener set is copy-on-write, so adding a
 * listener twice keeps one copy, and removing one during a callback does not disturb the loop.
 */
package app.rates;

import android.content.Context;
import android.util.Base64;

import common.http.HttpRequestSender;

import lib.voip.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import app.core.http.HttpActionTask;
import app.settings.callbacks.AppSettings;

import util.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class HttpRateChecker implements RateChecker {
	public CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	@Override
	public void addListener(Listener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	private void notifyListeners(String callRate, String smsRate, String phone, String destination) {
		// Duration is null here and prefix carries the queried phone number, so listeners receive
		// the number both inside RateInfo and as the second argument.
		RateInfo rateInfo = new RateInfo(destination, callRate, smsRate, null, phone);

		for (Listener l : listeners) {
			l.onRateInfo(rateInfo, phone);
		}
	}

	@Override
	public void checkRate(Context context, String username, String password, final String phone) {
		Logger.Default.debug("VippieHttpCheckRate: check for number=" + phone);

		new HttpActionTask(context) {
			@Override
			public HttpRequestBase createRequest(IHttpAction action) {
				HttpPost poster = new HttpPost(StringUtils.normalizeUrl(action.getUrl()));

				byte[] authBytes = "<username>:<password>".getBytes();
				// NO_WRAP keeps the Base64 text on one line, which a single header value needs.
				String authB64 = Base64.encodeToString(authBytes, Base64.NO_WRAP);
				String basicAuth = "Basic " + authB64;

				String userAgent = HttpRequestSender.getUserAgent();

				poster.setHeader("Authorization", basicAuth);
				poster.setHeader("User-Agent", userAgent);

				List<NameValuePair> body = new ArrayList<NameValuePair>(1);
				// Form fields: n is the number being checked, and l and p are the login and
				// password from AppSettings.
				body.add(new BasicNameValuePair("n", phone));
				body.add(new BasicNameValuePair("l", AppSettings.getInstance().getLogin()));
				body.add(new BasicNameValuePair("p", AppSettings.getInstance().getPassword()));
				try {
					poster.setEntity(new UrlEncodedFormEntity(body, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return poster;
			}

			@Override
			public void onResponse(HttpActionResponse response) {
				// A reply with any other status ends here, with no listener call and no log entry.
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					try {
						Logger.Default.debug("VippieHttpCheckRate: ws response: " + response.getValues()[0]);
						JSONObject json = new JSONObject(response.getValues()[0]);
						String callRate = "";
						String destination = "";
						// A missing key leaves an empty string, not null. Example:
						// {"cr":{"r":"0.02"}} gives callRate "0.02", destination "" and smsRate
						// "".
						if (json.has("cr")) {
							JSONObject rate = json.getJSONObject("cr");
							if (rate.has("r")) {
								callRate = rate.getString("r");
							}

							if (rate.has("d")) {
								destination = rate.getString("d");
							}
						}

						String smsRate = "";
						if (json.has("sr")) {
							JSONObject rate = json.getJSONObject("sr");
							if (rate.has("r")) {
								smsRate = rate.getString("r");
							}
						}

						// This runs for every OK reply that parses, even one with neither cr nor
						// sr, so a listener can get a RateInfo of empty strings.
						notifyListeners(callRate, smsRate, phone, destination);
					} catch (JSONException e) {
						Logger.Default.error("VippieHttpCheckRate: error parsing json from response", e);
					} catch (Exception e) {
						Logger.Default.error("VippieHttpCheckRate: error parsing response", e);
					}
				}
			}
		}.execute(new IHttpAction[]{HttpAction.ResellerCheckRate});
	}
}

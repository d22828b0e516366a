/*
 * Asks the server for the registration state of a device id and hands the result to one listener.
 * requestState blocks on the HTTP request, so it is run off the handler's thread; the handler's
 * message 1 does this with the listener it queued. The listener gets a RegistrationState built
 * from the JSON reply, or one with status "error" and code -1 when the request fails.
 */
package app.registration.signup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.net.HttpClient;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

public class RegistrationStateChecker {

	public RegistrationStateListener listener;
	
	public RegistrationStateChecker(RegistrationStateListener listener) {
		this.listener = listener;
	}
	
	public class RegistrationState {
		
		public int code;
		public String status;
		
		public RegistrationState(String state, int intState) {
			code = intState;
			status = state;
		}
		
		@Override
		public String toString() {
			return new StringBuilder("registration state: ").append(code).append(" ").append(status).toString();
		}
	}

	public void requestState(String udid) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("udid", udid));

		HttpClient httpClient = new HttpClient();
		String body;
		try {
			String sendUrl = VippieApplication.getDataManager().getUrl("/ds.ashx");
			body = httpClient.execute(params, null, sendUrl, null).body;
		} catch (Exception e) {
			AppLog.Logger.error("Error sending registration set one request ",
					e);
			// Code -1 reaches the default branch of RegistrationStateHandler, so a failed request
			// leads to another scheduled check while the time budget lasts.
			listener.onStateReceived(udid, new RegistrationState("error", -1));
			body = "";
		}

		// A body of three characters or fewer, including the empty body set after a failure, gives
		// no second callback; a JSON error is only logged, so the listener hears nothing and no
		// further check follows from this one.
		if (body.length() > 3) {
			// json
			try {
				JSONObject o = new JSONObject(body);
				final String status = o.getString("s");
				int state = Integer.parseInt(o.getString("c"));
				listener.onStateReceived(udid, new RegistrationState(status, state));
			} catch (JSONException e) {
				String message = "RegistrationSmsStateCheck: error or not a JsonObject "
						+ body;
				AppLog.Logger.info(message);
				e.printStackTrace();
			}
		}
	}

}

/*
 * Posts a feedback request with the phone, email, device id and the OS, device and application
 * version details to "/nc.ashx", and reports a boolean to the handler's view. It runs on its own
 * thread, so onFeedbackSent is called from that thread rather than from the one that started it.
 */
package app.registration.signup;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.core.net.HttpClient;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

public class SendFeedbackThread extends Thread {

	public final String phone;
	public final String udid;
	public final String email;
	public final SignUpByNumberHandler handler;

	public SendFeedbackThread(SignUpByNumberHandler handler, String phone,
			String udid, String email) {
		super();
		this.handler = handler;
		this.phone = phone;
		this.udid = udid;
		this.email = email;
	}

	@Override
	public void run() {
		final List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("pn", phone));
		params.add(new BasicNameValuePair("os", "and"));
		// The OS release and device name are read from android.os.Build when the thread runs.
		params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("d", Build.DEVICE));
		params.add(new BasicNameValuePair("vvn", VippieApplication.getVersionName() ));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("em", email));

		HttpClient httpClient = new HttpClient();
		try {
			String sendUrl = VippieApplication.getDataManager().getUrl(
					"/nc.ashx");

			final String body = httpClient.execute(params, null, sendUrl, null).body;

			String message = "FeedbackActivity: feedback send response" + body;
			AppLog.Logger.info(message);
			// Only a body exactly equal to "200" counts as success; a trailing space, any other
			// code or a null body reports false.
			if ("200".equals(body)) {
				handler.view.onFeedbackSent(true);
			} else {
				handler.view.onFeedbackSent(false);
			}

		} catch (Exception e) {
			// A failed request reports false to the view.
			AppLog.Logger.error("Error setting voicemail attachmend send email ", e);
			handler.view.onFeedbackSent(false);
		}
	}
}

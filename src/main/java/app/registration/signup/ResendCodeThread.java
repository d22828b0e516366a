/*
 * Sends the step-one registration request again for a number, with the fixed code "-4", always to
 * "/register.ashx" with the plain client, and passes the reply to handleStepOneResponse. An empty
 * body or a failed request becomes "001", which ends in onRegistrationFailed; init must have run
 * on the handler, since the udid and the preferences editor come from it.
 */
package app.registration.signup;

import java.util.List;

import org.apache.http.NameValuePair;

import app.core.net.HttpClient;
import lib.voip.log.AppLog;
import util.StringUtils;
import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class ResendCodeThread extends Thread {

	public final SignUpByNumberHandler handler;
	public final RegistrationNumber number;
	
	public ResendCodeThread(SignUpByNumberHandler handler, RegistrationNumber number) {
		super();
		this.handler = handler;
		this.number = number;
	}

	@Override
	public void run() {
		String result = "001";
        final List<NameValuePair> params = SignUpByNumberHandler.buildParams(handler, number, handler.udid, "-4");

		HttpClient httpClient = new HttpClient();
		String sendUrl;
        sendUrl = VippieApplication.getDataManager().getUrl("/register.ashx");

		try {
			String response = httpClient.execute(params, null, sendUrl, null).body;
			if (!StringUtils.isEmpty(response)) {
				result = response;
			}
		} catch (Exception e) {
			AppLog.Logger.error("Error sending login set one request ", e);
			result = SignUpByNumberHandler.getFallbackResponse(this.handler);
		}

		SignUpByNumberHandler.handleStepOneResponse(handler, number, result);
	}
}

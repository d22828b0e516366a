/*
 * Thread that sends a DELETE request for the voicemail greeting. It reports DELETE_OK to the
 * manager on status 200 and DELETE_ERROR otherwise.
 */
package app.greeting;

import lib.voip.log.AppLog;

import app.core.net.HttpClient2;
import app.http.response.HttpResponse;

import unique.packagename.VippieApplication;
import unique.packagename.voicemail.greeting.GreetingManager;

public class GreetingDeleter extends Thread {
	public final GreetingManager manager;

	public GreetingDeleter(GreetingManager m) {
		this.manager = m;
	}

	@Override
	public void run() {
		// The placeholder response has status 0, so an exception during the request is reported as
		// DELETE_ERROR instead of skipping the notification.
		HttpResponse response = new HttpResponse("", "", "", 0);
		try {
			response = new HttpClient2().delete(null, null, VippieApplication.getDataManager().buildUrl("/voicemail/greeting"), null);
		} catch (Exception e) {
			AppLog.log.error("GreetingManager error delete  ", e);
		}
		if (response.statusCode == 200) {
			manager.notifyStatus(GreetingManager.Status.DELETE_OK);
		} else {
			manager.notifyStatus(GreetingManager.Status.DELETE_ERROR);
		}
	}
}

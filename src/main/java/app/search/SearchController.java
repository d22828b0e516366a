/*
 * Chooses the kind of search from the query text and starts a SearchRequestThread for it. It also
 * runs a worker looper thread whose handler downloads avatars for found users. On that handler,
 * what 1 fetches a 50×50 temporary thumbnail, what 3 fetches a full-size avatar, and what 2 only
 * asks for a refresh; each ends with callback.onViewUpdate. The constructor blocks until the
 * looper exists, so handler is usable as soon as construction returns.
 */
package app.search;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.callutil.LooperThread;
import app.sip.core.PhoneNumbers;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;
import lib.voip.log.AppLog;

public class SearchController {
	public SearchResultListener callback;
	public Handler handler;

	public SearchController(final SearchResultListener callback) {
		LooperThread thread = null;
		Looper looper;
		thread = new LooperThread(null);
		thread.start();
		// block until the worker thread has prepared its looper
		synchronized (thread) {
			// The loop waits on the thread object until its looper field is set. An interrupt only
			// repeats the check.
			while ((looper = thread.looper) == null) {
				try {
					thread.wait();
				} catch (InterruptedException e) {

				}
			}
		}
		this.handler = new Handler(looper) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					AppLog.logger.debug("xxx Handler started, downloading temp Avatar");
					SipManager s = (SipManager) VippieApplication.getSipManager();
					if (s == null) {
						// Without a SIP manager the message is dropped.
						break;
					}

					AvatarManager manager = AvatarManager.getInstance();
					// The AvatarManager instance's lock is held for the whole fetch.
					synchronized (manager) {
						manager.fetchAvatar((String) msg.obj,
								50, 50, AvatarManager.AvatarType.TEMP_THUMBNAIL);
					}

					AppLog.logger.debug("Shedule View Update!");
					callback.onViewUpdate();
					break;
				
				case 3:
					AppLog.logger
							.debug("xxx Handler started, downloading Avatar");
					SipManager sip = (SipManager) VippieApplication.getSipManager();
					if (sip == null) {
						break;
					}
					AvatarManager fullManager = AvatarManager.getInstance();
					synchronized (fullManager) {
						fullManager.fetchAvatar((String) msg.obj,
								0, 0, AvatarManager.AvatarType.FULL_SIZE);
					}
					AppLog.logger.debug("Shedule View Update!");
					callback.onViewUpdate();
					break;
				case 2:
					AppLog.logger.debug("xxx Update View");
					callback.onViewUpdate();
					break;
				}

			}
		};
		// The handler uses the constructor parameter rather than this field, so this late
		// assignment does not affect it.
		this.callback = callback;
	}

	public void startSearch(String query) {
		String searchType;

		if (MyFirebaseMessagingService.PushHelpers.isValidEmail(query)) {
			searchType = "em";

		} else {

			// The filter keeps letters, digits, dot, star and underscore, and this runs only after
			// the email check fails. For example, "+1 (555) 010" strips to "1555010", which is all
			// digits, so it becomes "pn". "john.doe" keeps its letters and becomes "q".
			if (query.replaceAll("[^a-zA-Z0-9.*_]", "").matches("\\d+"))
				searchType = "pn";
			else {

				searchType = "q";
			}
		}

		if ("pn".equals(searchType)) {

			// Only phone searches are rewritten to dialable form. Other queries are sent as
			// performSearch passed them, already lowercased.
			query = PhoneNumbers.toDialable(query);

		}

		// Each search gets a new thread, and its results come back through callback.
		new SearchRequestThread(this, searchType, query).start();
	}
}

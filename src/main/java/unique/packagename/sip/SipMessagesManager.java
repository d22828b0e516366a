package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.SipUri;

import sip.base.ServerResolver;
import lib.voip.log.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import app.sip.core.UriReadyListener;

import unique.packagename.VippieApplication;

/**
 * Schedules delayed URI-ready messages keyed by call id and passes SIP INFO XML on to
 * UriReadyListeners.
 */
public class SipMessagesManager extends ServerResolver {

	public final CopyOnWriteArraySet<UriReadyListener> listeners = new CopyOnWriteArraySet<UriReadyListener>();
	/**
	 * Who is typing now, by a chat's user or a group's number: resolve fills it, a typing stop
	 * and its timeout empty it.
	 */
	public HashMap<String, String> typingStates = new HashMap<String, String>();

	// nothing to release
	public void onStop() {
	}

	// nothing to set up
	public void onResume() {
	}

	@Override
	public void resolve(SipUri sipUri, String callId, Handler h) {
		// Call id "-1" is keyed by user with the value "-1"; other ids map to the host. A repeated
		// key overwrites the earlier entry.
		if (callId.equals("-1")) {
			typingStates.put(sipUri.getUser(), "-1");
		} else {
			typingStates.put(callId, sipUri.host);
		}
		final Message msg = new Message();
		msg.obj = sipUri;
		// A non-numeric callId raises NumberFormatException here, after the map has already been
		// updated.
		msg.arg1 = Integer.parseInt(callId);

		String uriStr = sipUri.getUser();
		StringBuilder uriBuilder = new StringBuilder(uriStr);
		
		// only the first 7 characters serve as the message id
		if(uriBuilder.length() > 7 ){
			uriBuilder.setLength(7);
		}

		// Seven digits always fit in an int; user 123456789 gives 1234567. Pending messages with
		// that value are dropped before this one is queued under it for 13 s.
		msg.what = Integer.parseInt(uriBuilder.toString());
		h.removeMessages(msg.what);
		h.sendMessageDelayed(msg, 13000L);
	}

	public static class MessagesReceiver extends BroadcastReceiver {

		public MessagesReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callmama.rcs.SIP_INFO_MSG".equals(action)) {
				String uriS = intent.getStringExtra("EXTRA_URI");
				String sipInfoBody = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
				SipUri uri = SipUri.parse(uriS);

				try {
					// Keeps the text from "<?xml" through "</info>" (7 characters long). With no
					// XML start, or on any error, the body becomes empty.
					int beg = sipInfoBody.indexOf("<?xml");
					int end = sipInfoBody.indexOf("</info>", beg) + 7;
					if (beg >= 0 && end >= 7) {
						sipInfoBody = sipInfoBody.substring(beg, end);
					} else {
						sipInfoBody = "";
					}
				} catch (Exception e) {
					AppLog.logger.error("SipMessagesManager: error parsing sipinfo: " + sipInfoBody, e);
					sipInfoBody = "";
				}

				// Empty bodies are dropped. Copy-on-write iteration lets listeners be added or
				// removed during delivery.
				if (!"".equals(sipInfoBody)) {
					SipMessagesManager manager = ((SipManager) VippieApplication.getSipManager()).messagesManager;
					Iterator<UriReadyListener> it = manager.listeners.iterator();
					while (it.hasNext()) {
						UriReadyListener listener = it.next();
						listener.onUriReady(uri, sipInfoBody);
					}
				}
			}
		}

	}
}

package app.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * Sends a chat by e-mail: the messages of the thread of one event, oldest first, one line each
 * ("date time, sender: text"), as the text of an e-mail the user then addresses.
 */
public class ChatMailer {

	/**
	 * The send intent for the thread with peer (of the given event type); withChooser wraps it in
	 * the system's app chooser.
	 */
	public static Intent createIntent(Context context, SipUri peer, int type, boolean withChooser) {
		String number = peer != null ? peer.getUser() : null;
		String name = peer != null ? peer.displayName : null;
		StringBuilder text = new StringBuilder();
		if (number != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			String me = context.getString(R.string.gc_notification_you);
			Cursor cursor = context.getContentResolver().query(EventsContract.EventColumns.EVENTS_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION, "number=? AND type=?",
					new String[] { number, Integer.toString(type) }, "timestamp ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					EventData event = new EventData(cursor);
					String from = event.isOutgoing() ? me
							: (!TextUtils.isEmpty(event.gcFrom) ? event.gcFrom : (TextUtils.isEmpty(event.name) ? event.number : event.name));
					text.append(format.format(new Date(event.timestamp))).append(", ").append(from).append(": ")
							.append(event.getContent()).append('\n');
				}
				cursor.close();
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.chat_mail_subject,
				TextUtils.isEmpty(name) ? (number == null ? "" : number) : name));
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		return withChooser ? Intent.createChooser(intent, context.getString(R.string.send_chat_by_emai)) : intent;
	}
}

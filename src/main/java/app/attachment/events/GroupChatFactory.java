package app.attachment.events;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.apache.http.client.methods.HttpGet;

import java.util.List;
import java.util.UUID;

import app.attachment.processors.AttachmentProcessor;
import app.attachment.processors.MessageProcessor;
import app.chat.attachment.EntryItem;
import app.events.entry.MessageEntry;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.GroupChatDescriptor;
import app.contact.service.SipService;
import app.settings.callbacks.AppSettings;
import common.http.HttpRequestSender;
import n.a.attachment.AttachmentUploader;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * The one-to-one chat (event type 3): sends its messages over SIP with their confirmation id, sends
 * the delivery and read receipts of received ones, uploads the files of attachments. The attachment
 * factories hand their transfers to it (AttachmentEventFactoryBase.getAttachmentFactory).
 */
public class GroupChatFactory implements AttachmentEventFactory {

	public final static GroupChatDescriptor descriptor = new GroupChatDescriptor();

	/** Wait before a message that could not be sent is tried again. */
	public static final long RETRY_DELAY_MS = 30000L;

	@Override
	public EventData queryRelated(ContentResolver resolver, EventData data) {
		return IEventFactory.queryReplied(this, resolver, data);
	}

	@Override
	public List<EventData> queryAll(ContentResolver resolver, EventData data) {
		return IEventFactory.queryByConfId(this, resolver, data);
	}

	@Override
	public EventData fromCursor(Cursor cursor) {
		return new MessageEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new MessageEventData();
	}

	@Override
	public EventData copyData(EventData data) {
		return new MessageEventData(data);
	}

	/** The user saw the message: a received one is marked read and the sender told so. */
	@Override
	public void open(Context context, EventData data) {
		if (data.isIncoming() && data.isNew()) {
			data.isNew = 0;
			data.sync = 1;
			if (sendReceipt(data, 1) == 0) {
				data.status = Math.max(data.status, 3);
			}
		}
		data.statusText = "";
		data.statusTime = 0;
		data.save(context, true);
	}

	@Override
	public void dispatchIncoming(Context context, EventData data) {
		if (data.isOutgoing()) {
			if (data.state == EventData.STATE_PENDING || data.state == EventData.STATE_FAILED) {
				send(context, data);
			} else {
				data.save(context, true);
			}
		} else {
			// tell the sender the message was read, once the user read it (new 0, state 1, as the chat and the thread
			// menu mark it), else that it arrived (one receipt at a time: SipService sends no second one for an id
			// while the first is pending)
			if (!data.isNew() && data.state == 1 && data.status < 3) {
				sendReceipt(data, 1);
				data.status = 3;
			} else if (data.status < 2) {
				sendReceipt(data, 0);
				data.status = 2;
			}
			data.statusText = "";
			data.statusTime = 0;
			data.save(context, true);
		}
	}

	/** Sends data over SIP; on failure it waits RETRY_DELAY_MS before the events service retries. */
	public void send(Context context, EventData data) {
		if (TextUtils.isEmpty(data.confirmationId)) {
			data.confirmationId = newConfirmationId();
			// stored first, so that a receipt arriving at once finds the message by its id
			data.save(context, true);
		}
		int status = SipService.sendMessage(data);
		if (status == 0) {
			notifyStatus(context, data, Status.SENT, status);
		} else {
			data.statusText = Integer.toString(status);
			data.statusTime = System.currentTimeMillis() + RETRY_DELAY_MS;
			data.save(context, false);
		}
	}

	/** Sends "~[CONF:id]" (state 0) or "~[READ:id]" (state 1) for the received message data. */
	public static int sendReceipt(EventData data, int state) {
		if (TextUtils.isEmpty(data.confirmationId)) {
			return -1;
		}
		EventData receipt = new EventData(data.getType(), 1);
		receipt.number = data.number;
		receipt.name = data.name;
		receipt.confirmationId = data.confirmationId;
		receipt.state = state;
		return SipService.sendMessage(receipt);
	}

	public static String newConfirmationId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public void notifyStatus(Context context, EventData data, Status status, int code) {
		// the stored status is read and written back under the lock a receipt takes to store its
		// status (EventData.notifyUser), so that one arriving in between is not overwritten
		synchronized (EventData.class) {
			keepStoredStatus(context, data);
			switch (status) {
				case SENDING:
					data.state = EventData.STATE_PENDING;
					break;
				case SENT:
					data.state = EventData.STATE_SENT;
					data.status = Math.max(data.status, 1);
					data.statusText = "";
					data.statusTime = 0;
					break;
				case DELIVERED:
					data.status = Math.max(data.status, 2);
					break;
				case READ:
					data.status = Math.max(data.status, 3);
					break;
				case FAILED:
					data.state = EventData.STATE_FAILED;
					data.statusText = Integer.toString(code);
					break;
			}
			data.save(context, true);
		}
	}

	/**
	 * A receipt may have raised the stored status while the message was being sent: the higher
	 * status is kept.
	 */
	public static void keepStoredStatus(Context context, EventData data) {
		if (data.rowId <= 0) {
			return;
		}
		Cursor cursor = context.getContentResolver().query(data.getRowUri(),
				EventsContract.EventColumns.EVENTS_PROJECTION, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data.status = Math.max(data.status, new EventData(cursor).status);
			}
			cursor.close();
		}
	}

	@Override
	public EntryItem getEntry() {
		return new MessageEntry();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		return new MessageProcessor();
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Checks that the attachment attachmentId is still at the server (a forwarded attachment is sent
	 * again under its id). Returns the HTTP status.
	 */
	@Override
	public int fetchAttachment(Context context, String attachmentId, String messageId) {
		HttpGet get = new HttpGet(VippieApplication.getDataManager().buildUrl("/attachment") + "/" + attachmentId);
		AppSettings account = (AppSettings) VippieApplication.getAccount();
		String auth = account.getUsername() + ":" + account.getPassword();
		get.setHeader("Authorization", "Basic " + android.util.Base64.encodeToString(auth.getBytes(), android.util.Base64.NO_WRAP));
		get.setHeader("User-Agent", HttpRequestSender.getUserAgent());
		try {
			return HttpRequestSender.exchange(get).statusCode;
		} catch (Exception e) {
			return 998;
		}
	}

	/** Sends the message of the uploaded attachment. */
	@Override
	public void showAttachment(EventData attachment, Context context) {
		send(context, attachment);
	}

	/**
	 * Uploads the file at sourcePath (with the thumbnail at thumbPath, if any) for the peer of the
	 * attachment. Returns the attachment id, or an error code of at most three characters.
	 */
	@Override
	public String saveAttachment(Context context, String messageId, String sourcePath, String mimeType,
			String thumbPath, EventData attachment) {
		AttachmentUploader.UploadResult result = AttachmentUploader.uploadAttachment(sourcePath,
				attachment.number, mimeType, thumbPath, attachment, context);
		return result.body;
	}
}

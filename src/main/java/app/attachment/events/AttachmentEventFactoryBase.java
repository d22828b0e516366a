package app.attachment.events;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

/**
 * Base of the factories of chat attachments (image, video, audio, file, contact card). An attachment
 * travels inside a chat message: the transfer itself (upload, send, download) is left to the
 * factory of the chat the event belongs to (getAttachmentFactory), these factories add what is
 * special to their kind.
 */
public abstract class AttachmentEventFactoryBase implements IEventFactory {

	/** The factory of the chat (one-to-one or group) the event belongs to. */
	public final AttachmentEventFactory getAttachmentFactory(EventData data) {
		return EventFactoryRegistry.subtypeFactories.get(data.getType());
	}

	/** Whether received media of a kind with the preference type is fetched without asking. */
	public final boolean allowsAutoDownload(AutoDownloadPreference.Type type) {
		switch (type) {
			case AUTODOWNLOAD_ALWAYS:
				return true;
			case AUTODOWNLOAD_WIFI: {
				ConnectivityManager cm = (ConnectivityManager) VippieApplication.instance
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
				return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
			}
			case AUTODOWNLOAD_NEVER:
			default:
				return false;
		}
	}

	/** Downloads the full file of attachment to its local path; returns the HTTP status. */
	public final int downloadAttachment(Context context, ImageAttachmentEventData attachment) {
		AttachmentDownloader.DownloadResult result = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG,
				attachment.getFilePath(), attachment.getAttachmentId(), attachment).executeSync();
		attachment.receivedBytes += result.bytes;
		return result.statusCode;
	}

	@Override
	public EventData queryRelated(ContentResolver resolver, EventData data) {
		return IEventFactory.queryReplied(this, resolver, data);
	}

	@Override
	public List<EventData> queryAll(ContentResolver resolver, EventData data) {
		return IEventFactory.queryByConfId(this, resolver, data);
	}

	@Override
	public void notifyStatus(Context context, EventData data, Status status, int code) {
		getAttachmentFactory(data).notifyStatus(context, data, status, code);
	}

	@Override
	public StorageUtils.MediaItem createMediaItem(EventData data) {
		if (data instanceof ImageAttachmentEventData) {
			ImageAttachmentEventData attachment = (ImageAttachmentEventData) data;
			return new StorageUtils.MediaItem(attachment.getFilePath(), attachment.getMimeType());
		}
		return null;
	}
}

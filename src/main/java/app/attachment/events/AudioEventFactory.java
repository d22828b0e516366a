/*
 * Creates audio attachment event data and drives audio attachments through their stored state.
 * dispatchIncoming switches on the state field to fetch, save or download the attachment, then
 * hands it to the factory from getAttachmentFactory to show or dispatch further. open does the
 * same when the user opens an item, downloading a missing file first only when a download was
 * requested or the audio auto-download setting allows it. Failed fetch, save and download results
 * are recorded through setFailed with the status or error text.
 */
package app.attachment.events;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import app.attachment.processors.AttachmentProcessor;
import app.attachment.processors.AudioAttachmentProcessor;
import app.chat.attachment.AudioEntry;
import app.chat.attachment.EntryItem;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.AudioAttachmentDescriptor;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

public class AudioEventFactory extends AttachmentEventFactoryBase {
	
	/**
	 * One descriptor shared by every instance; the registry creates separate AudioEventFactory
	 * objects for chat and notification lookups, and both return this same object.
	 */
	public final static AudioAttachmentDescriptor descriptor = new AudioAttachmentDescriptor();
	
	@Override
	public EventData fromCursor(Cursor cursor) {
		return new AudioAttachmentEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new AudioAttachmentEventData();
	}

	@Override
	public EventData copyData(EventData types) {
		return new AudioAttachmentEventData(types);
	}
	
	@Override
	public void dispatchIncoming(Context context, EventData attachment) {
		ImageAttachmentEventData image = (ImageAttachmentEventData)attachment;
		
		switch (image.state) {
		// With no attachment id there is nothing to fetch, so the event is moved to state 0 and
		// saved, letting a later dispatch take the state 0 branch.
		case -1: {
			if (TextUtils.isEmpty(image.getAttachmentId())) {
				image.state = 0;
				image.statusText = "";
				image.statusTime = 0;
				image.save(context, false);
			} else {
				// Any code other than 200 becomes the failure text, so 404 is stored as "404".
				int fetchData = getAttachmentFactory(attachment).fetchAttachment(context, image.getAttachmentId(), image.messageId);
				if (fetchData == 200) {
					getAttachmentFactory(attachment).showAttachment(image, context);
				} else {
					image.setFailed(context, String.valueOf(fetchData));
				}
			}
			break;
		}
        case 0: {
        	// Without an attachment id, the local source is passed to saveAttachment; with one,
        	// the attachment is only shown.
        	if (TextUtils.isEmpty(image.getAttachmentId())) {
				// A result of three characters or fewer is an error code
				String path = getAttachmentFactory(attachment).saveAttachment(context, image.messageId, image.getSourcePath(), image.getMimeType(), null, image);

				// For example a returned "500" has three characters and goes to setFailed as the
				// error, while a longer string is kept in data1.
				if (path.length() > 3) {
					image.values.put("data1", path);
					StorageUtils.move(image.getSourcePath(), image.getFilePath());
					image.values.put("data2", "");
					image.statusText = "";
					image.statusTime = 0;
					image.save(context, false);
					getAttachmentFactory(attachment).showAttachment(image, context);
				} else {
					image.setFailed(context, path);
				}
			} else {
				getAttachmentFactory(attachment).showAttachment(image, context);
			}
			
			break;
		}
        default: {
        	// Any state other than -1 and 0 lands here: an audio file already on disk goes
        	// straight to the delegate, otherwise it is downloaded first and a non-200 result ends
        	// in setFailed without delegating.
        	if (new File(image.getFilePath()).exists()) {
        		getAttachmentFactory(attachment).dispatchIncoming(context, image);
        	} else {
        		int fetchData = downloadAttachment(context, image);
        		if (fetchData == 200) {
        			getAttachmentFactory(attachment).dispatchIncoming(context, image);
        		} else {
        			image.setFailed(context, Integer.toString(fetchData));
        		}
        	}
            break;
		}
		}
	}
	
	@Override
    public void open(Context context, EventData attachment) {
		
		AudioAttachmentEventData image = (AudioAttachmentEventData)attachment;
		if (new File(image.getFilePath()).exists()) {
			getAttachmentFactory(image).open(context, attachment);
		} else {
			// Without the file, a download happens only if the user asked for it or the stored
			// audio auto-download value, parsed as an integer and mapped by
			// AutoDownloadPreference.fromValue, passes allowsAutoDownload; a non-numeric stored
			// value makes parseInt throw NumberFormatException.
			if (image.isDownloadRequested() || allowsAutoDownload(AutoDownloadPreference.fromValue(
					Integer.parseInt(((AppSettings)VippieApplication.getAccount())
							.settings.entries.get("settings_key_data_audio").value))))
			{
				int fetchData = downloadAttachment(context, image);
				if (fetchData == 200) {
					getAttachmentFactory(image).open(context, attachment);
				} else {
					image.setFailed(context, Integer.toString(fetchData));
				}
			} else {
				// When no download is allowed, the delegate is still asked to open the event even
				// though the file is missing.
				getAttachmentFactory(image).open(context, attachment);
			}
		}
	}

	@Override
	public EntryItem getEntry() {
		// A new entry object is built on each call, as is the processor below.
		return new AudioEntry();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		return new AudioAttachmentProcessor();
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return descriptor;
	}

}

/*
 * Creates image event data and handles images in two stages: a display-scaled thumbnail first,
 * then the full image when the user asked for it or the images auto-download setting allows it.
 * dispatchIncoming switches on the stored state to fetch, save or download, and open runs the same
 * thumbnail-then-full sequence when the user opens an item; both delegate to the factory from
 * getAttachmentFactory. Downloaded byte counts accumulate in receivedBytes, and failures go to
 * setFailed with the status code.
 */
package app.attachment.events;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import app.attachment.processors.AttachmentProcessor;
import app.attachment.processors.ImageProcessor;
import app.chat.attachment.EntryItem;
import app.chat.attachment.ImageEntry;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.ImageDescriptor;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

public class ImageEventFactory extends AttachmentEventFactoryBase {
	
	public final static ImageDescriptor descriptor = new ImageDescriptor();
	
	@Override
	public EventData fromCursor(Cursor cursor) {
		return new ImageAttachmentEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new ImageAttachmentEventData();
	}

	@Override
	public EventData copyData(EventData types) {
		return new ImageAttachmentEventData(types);
	}
	
	@Override
	public void dispatchIncoming(Context context, EventData attachment) {
		ImageAttachmentEventData image = (ImageAttachmentEventData)attachment;
		
		switch (image.state) {
		// State -2 passes straight to the delegate.
		case -2: {
			getAttachmentFactory(attachment).dispatchIncoming(context, image);
			break;
		}
        case -1: {
        	if (TextUtils.isEmpty(image.getAttachmentId())) {
        		image.state = 0;
        		image.statusText = "";
        		image.statusTime = 0;
        		image.save(context, false);
        	} else {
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
        	if (TextUtils.isEmpty(image.getAttachmentId())) {
				// A result of three characters or fewer is an error code
				String path = getAttachmentFactory(attachment).saveAttachment(context, image.messageId, image.getSourcePath(),
						image.getMimeType(), image.getSourceThumbPath(), image);
				// Unlike the other attachment types, the thumbnail source path also goes to
				// saveAttachment, and on success both the thumbnail and the full image are moved
				// to the paths that the default branch and open check.
				if (path.length() > 3) {
					image.values.put("data1", path);
	
					StorageUtils.move(image.getSourceThumbPath(), image.getThumbPath());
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
			// With the thumbnail already present, the delegate dispatches first and the full image
			// may follow; after a fresh thumbnail download with auto-download on,
			// downloadFullImage opens the image instead of dispatching it.
			if (new File(image.getThumbPath()).exists()) {
				getAttachmentFactory(attachment).dispatchIncoming(context, image);
				if (shouldAutoDownload(image)) {
					downloadFullImage(context, image);
				}
			} else {
				int fetchData = downloadThumbnail(context, image);
				if (fetchData == 200) {
					if (shouldAutoDownload(image)) {
						downloadFullImage(context, image);
					} else {
						getAttachmentFactory(attachment).dispatchIncoming(context, image);
					}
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
		
		ImageAttachmentEventData image = (ImageAttachmentEventData)attachment;
		if (new File(image.getThumbPath()).exists()) {
			getAttachmentFactory(image).open(context, attachment);
			if (shouldAutoDownload(image)) {
				downloadFullImage(context, image);
			}
		} else {
			// Download the thumbnail first
			int fetchData = downloadThumbnail(context, image);
			// With auto-download on, downloadFullImage performs the open itself, either after
			// fetching or directly when the full file exists, so the delegate's open is not called
			// separately in this branch.
			if (fetchData == 200) {
				if (shouldAutoDownload(image)) {
					downloadFullImage(context, image);
				} else {
					getAttachmentFactory(image).open(context, attachment);
				}
			} else {
				image.setFailed(context, Integer.toString(fetchData));
			}
		}
	}
	
	/**
	 * Check if the auto download setting is enabled for images
	 * @param image The image attachment
	 * @return true if the full image should be downloaded
	 */
	public final boolean shouldAutoDownload(ImageAttachmentEventData image) {
		// An explicit user request wins over the setting; otherwise the stored images value is
		// parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
		if (image.isDownloadRequested()) {
			return true;
		}
		
		return allowsAutoDownload(AutoDownloadPreference.fromValue(
				Integer.parseInt(((AppSettings)VippieApplication.getAccount())
						.settings.entries.get("settings_key_data_images").value)));
	}
	
	public final void downloadFullImage(Context context, ImageAttachmentEventData image) {
		// Full image already here
		if (new File(image.getFilePath()).exists()) {
			getAttachmentFactory(image).open(context, image);
		} else {
			// Download full image (ORIG)
			AttachmentDownloader.DownloadResult downloadOrigImgResult = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, image.getFilePath(),
					image.getValue("data1"), image).executeSync();
			image.receivedBytes += downloadOrigImgResult.bytes;
			int status = downloadOrigImgResult.statusCode;
			if (status == 200) {
				getAttachmentFactory(image).open(context, image);
			} else {
				image.setFailed(context, Integer.toString(status));
			}
		}
	}

	@Override
	public EntryItem getEntry() {
		return new ImageEntry();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		return new ImageProcessor();
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Fetch the scaled thumbnail based on device display
	 * @param context 
	 * @param image The image attachment to download the thumbnail for
	 * @return the download status, 200 on success
	 */
	public final int downloadThumbnail(Context context, ImageAttachmentEventData image) {
		// The requested thumbnail size is the display size times ratio, truncated by the int cast:
		// a 1080 by 1921 display with ratio 0.5 asks for 540 by 960.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		AttachmentDownloader.DownloadResult result = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, image.getThumbPath(),
								image.getValue("data1"), (int)(display.getWidth() * ratio), (int)(display.getHeight() * ratio), image).executeSync();
		
		// Add downloaded bytes to the received total
		image.receivedBytes += result.bytes;
		
		return result.statusCode;
	}

	/**
	 * Scale applied to both display dimensions in downloadThumbnail; it is a public mutable field,
	 * so changing it affects later thumbnail requests from this instance.
	 */
	public double ratio = 0.5d;

}

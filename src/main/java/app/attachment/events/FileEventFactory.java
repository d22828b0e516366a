/*
 * Creates file event data and moves file attachments through their stored state. dispatchIncoming
 * first copies shared content from a source URI into local storage, then saves it through the
 * factory from getAttachmentFactory, or fetches or downloads it, and delegates showing or dispatch
 * to that factory. open downloads a missing file only when requested or allowed by the documents
 * auto-download setting. Failures are passed to setFailed as a status or error text.
 */
package app.attachment.events;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.attachment.processors.AttachmentProcessor;
import app.attachment.processors.FileProcessor;
import app.chat.attachment.EntryItem;
import app.chat.attachment.FileEntry;
import app.events.parsers.AttachmentDescriptor;
import app.events.parsers.FileDescriptor;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

public class FileEventFactory extends AttachmentEventFactoryBase {

	public final static FileDescriptor descriptor = new FileDescriptor();
	
	@Override
	public EventData fromCursor(Cursor cursor) {
		return new FileEventData(cursor);
	}

	@Override
	public EventData newData() {
		return new FileEventData();
	}

	@Override
	public EventData copyData(EventData types) {
		return new FileEventData(types);
	}
	
	@Override
	public void dispatchIncoming(Context context, EventData attachment) {
		FileEventData file = (FileEventData)attachment;
		
		switch (file.state) {
		// State -2 goes straight to the delegate without any file handling.
		case -2: {
			getAttachmentFactory(file).dispatchIncoming(context, file);
			break;
		}
        case -1: {
        	// Without an attachment id there is nothing to fetch, so the event is moved to state 0
        	// and saved.
        	if (TextUtils.isEmpty(file.getAttachmentId())) {
        		file.state = 0;
        		file.statusText = "";
        		file.statusTime = 0;
        		file.save(context, false);
        	} else {
        		int fetchData = getAttachmentFactory(attachment).fetchAttachment(context, file.getAttachmentId(), file.messageId);
				if (fetchData == 200) {
					getAttachmentFactory(attachment).showAttachment(file, context);
				} else {
					file.setFailed(context, String.valueOf(fetchData));
				}
        	}

			break;
		}
        case 0: {
        	// The copy needs a source URI and no local name yet; the local name set here is what
        	// makes a later state 0 pass skip the copy.
        	if (!TextUtils.isEmpty(file.getSourceUri()) && TextUtils.isEmpty(file.getLocalName())) {
				try {
					// Copy the shared content to the local source path before uploading
					file.setLocalName(EventData.generateName());
					StorageUtils.copyToFile(context, Uri.parse(file.getSourceUri()) , new File(file.getSourcePath()));
					file.values.put("data4", "");
					file.statusText = "";
					file.statusTime = 0;
					file.save(context, false);
				} catch (IOException e) {
					Log.e(FileEventFactory.class.getSimpleName(), "Cannot copy from Uri to file", e);
					// A failed copy records 998 as the error text and returns, so saveAttachment
					// never runs for a file that was not copied.
					file.setFailed(context, Integer.toString(998));
					return;
				}
			}

        	// Reached both after a fresh copy and when the copy happened on an earlier pass; a
        	// saveAttachment result longer than three characters is stored in data1, the value
        	// downloadFile later hands to the downloader.
        	if (TextUtils.isEmpty(file.getAttachmentId())) {
				// A result of three characters or fewer is an error code
				String path = getAttachmentFactory(file).saveAttachment(context, file.messageId, file.getSourcePath(), file.getMimeType(), null, file);
				
				if (path.length() > 3) {
					file.values.put("data1", path);
					// The source file is moved to the file path that open checks for.
					StorageUtils.move(file.getSourcePath(), file.getFilePath());
					file.values.put("data2", "");
					file.statusText = "";
					file.statusTime = 0;
					file.save(context, false);
					getAttachmentFactory(file).showAttachment(attachment, context);
				} else {
					file.setFailed(context, path);
				}

			}
			else {
				getAttachmentFactory(file).showAttachment(attachment, context);
			}
			
			break;
		}
		default: {
            // This branch tests the path from getLocalFile, while open tests getFilePath.
            if (new File(file.getLocalFile().toString()).exists()) {
                getAttachmentFactory(file).dispatchIncoming(context, file);
            }
            else {
                int fetchData = downloadFile(context, file);
                if (fetchData == 200) {
                    getAttachmentFactory(file).dispatchIncoming(context, file);
                } else {
                    file.setFailed(context, Integer.toString(fetchData));
                }
            }
            break;
		}
		}
	}
	
	@Override
    public void open(Context context, EventData attachment) {
		
		FileEventData file = (FileEventData)attachment;
		if (new File(file.getFilePath()).exists()) {
			getAttachmentFactory(file).open(context, attachment);
		} else {
			// A missing file is downloaded only if the user asked for it or the stored documents
			// auto-download value, parsed with Integer.parseInt, passes allowsAutoDownload;
			// otherwise the delegate opens the event without the file.
			if (file.isDownloadRequested() || allowsAutoDownload(AutoDownloadPreference.fromValue(
					Integer.parseInt(((AppSettings)VippieApplication.getAccount())
							.settings.entries.get("settings_key_data_documents").value))))
			{
				int fetchData = downloadFile(context, file);
				if (fetchData == 200) {
					getAttachmentFactory(file).open(context, attachment);
				} else {
					file.setFailed(context, Integer.toString(fetchData));
				}
			} else {
				getAttachmentFactory(file).open(context, attachment);
			}
		}
	}
	
	/**
	 * Fetch the actual file
	 * @param context 
	 * @param download The file attachment to download
	 * @return the download status, 200 on success
	 */
	public final int downloadFile(Context context, FileEventData download) {
		// Fetches the id held in data1 with Type.ORIG into the file path, passing the event itself
		// to the downloader.
		AttachmentDownloader.DownloadResult result = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, 
							download.getFilePath(), download.getValue("data1"), download).executeSync();
		
		// Add downloaded bytes to the received total
		download.receivedBytes += result.bytes;
		
		return result.statusCode;
	}

	@Override
	public EntryItem getEntry() {
		return new FileEntry();
	}

	@Override
	public AttachmentProcessor createProcessor() {
		return new FileProcessor();
	}

	@Override
	public AttachmentDescriptor getDescriptor() {
		return descriptor;
	}
	

}

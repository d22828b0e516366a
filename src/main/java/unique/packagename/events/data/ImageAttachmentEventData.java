package unique.packagename.events.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.attachment.events.EventFactoryRegistry;
import app.events.parsers.ChatContent;

import unique.packagename.events.factory.IEventFactory;

import unique.packagename.util.StorageUtils;

/**
 * A chat attachment (subtype 2 image; the video, audio and file attachments extend it). Columns:
 * data1 the attachment id at the server, data2 the local file waiting to be uploaded, data3 the file
 * name, data4 the duration in seconds of a video or audio (for a file: the shared content uri it is
 * copied from), data5 the caption, data6 the MIME type, data7 the local thumbnail waiting to be
 * uploaded. Downloaded files are kept under the attachments directory,
 * named after the attachment id.
 */
public class ImageAttachmentEventData extends EventData {

	public static final int SUBTYPE = 2;
	/** flags bit: the user asked for the full file */
	public static final int FLAG_DOWNLOAD_REQUESTED = 2;
	/** flags bit: a download is running */
	public static final int FLAG_DOWNLOADING = 4;

	public ImageAttachmentEventData() {
		super(TYPE_CHAT, SUBTYPE);
	}

	public ImageAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public ImageAttachmentEventData(EventData other) {
		super(other);
	}

	/** A new outgoing attachment of the file at path for target. */
	public static ImageAttachmentEventData fromImagePath(SipUri target, String path) {
		return fill(new ImageAttachmentEventData(), target, path);
	}

	/** Fills an outgoing attachment of the file at path for target. */
	public static <T extends ImageAttachmentEventData> T fill(T data, SipUri target, String path) {
		data.number = target.getUser();
		data.name = target.displayName;
		data.direction = DIRECTION_OUTGOING;
		data.state = STATE_PENDING;
		data.timestamp = System.currentTimeMillis();
		if (path.startsWith("file://")) {
			path = Uri.parse(path).getPath();
		}
		File file = new File(path);
		data.size = file.length();
		data.values.put("data2", path);
		data.values.put("data3", file.getName());
		// the thumbnail written beside the file, "thumb_" + its name as a JPEG
		data.values.put("data7", new File(file.getParent(), "thumb_" + file.getName().replaceFirst("\\.[^.]*$", ".jpg")).getPath());
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (mime != null) {
			data.values.put("data6", mime);
		}
		return data;
	}

	/** Folder (under the app storage) the downloaded files of this kind go to. */
	public String getFolder() {
		return "images";
	}

	public String getAttachmentId() {
		return getValue("data1");
	}

	public String getSourcePath() {
		return getValue("data2");
	}

	/** Gives the local file waiting to be uploaded the name name, in the outgoing folder. */
	public void setLocalName(String name) {
		values.put("data2", new File(StorageUtils.getDirectory("outgoing"), name).getPath());
	}

	/** The name of the local file waiting to be uploaded, "" when there is none. */
	public String getLocalName() {
		String path = getSourcePath();
		return TextUtils.isEmpty(path) ? "" : new File(path).getName();
	}

	public File getLocalFile() {
		return new File(getFilePath());
	}

	public String getSourceThumbPath() {
		return getValue("data7");
	}

	public String getFileName() {
		String name = getValue("data3");
		if (TextUtils.isEmpty(name)) {
			name = TextUtils.isEmpty(getAttachmentId()) ? Long.toString(rowId) : getAttachmentId();
		}
		return name;
	}

	@Override
	public String getMimeType() {
		String mime = getValue("data6");
		return TextUtils.isEmpty(mime) ? "image/jpeg" : mime;
	}

	public String getCaption() {
		return getValue("data5");
	}

	public int getDurationSeconds() {
		try {
			return Integer.parseInt(getValue("data4"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String localName() {
		String id = getAttachmentId();
		return TextUtils.isEmpty(id) ? "local_" + rowId : id.replace('/', '_');
	}

	/** The full file on this device. */
	public String getFilePath() {
		return new File(StorageUtils.getDirectory(getFolder()), localName() + "_" + getFileName().replace('/', '_')).getPath();
	}

	/** The thumbnail on this device. */
	public String getThumbPath() {
		return new File(StorageUtils.getDirectory(getFolder() + "/thumbs"), localName() + ".jpg").getPath();
	}

	public boolean isDownloadRequested() {
		return (flags & FLAG_DOWNLOAD_REQUESTED) != 0;
	}

	public void setDownloadRequested(boolean requested) {
		flags = requested ? flags | FLAG_DOWNLOAD_REQUESTED : flags & ~FLAG_DOWNLOAD_REQUESTED;
	}

	public boolean isDownloadStarted() {
		return (flags & FLAG_DOWNLOADING) != 0;
	}

	public void setDownloadStarted(boolean started) {
		flags = started ? flags | FLAG_DOWNLOADING : flags & ~FLAG_DOWNLOADING;
	}

	/** The kind tag of the sent message (see ChatContent). */
	@Override
	public String getMetadata() {
		if (subtype == AudioAttachmentEventData.SUBTYPE) {
			return ChatContent.tag(ChatContent.AUDIO);
		}
		if (subtype == FileEventData.SUBTYPE) {
			return ChatContent.tag(ChatContent.FILE);
		}
		return ChatContent.tag(getMimeType().startsWith("video") ? ChatContent.VIDEO : ChatContent.IMAGE);
	}

	/** The attachment JSON the peer reads with AttachmentJsonDescriptor. */
	@Override
	public String getBody() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getAttachmentId());
			json.put("name", getFileName());
			json.put("mime", getMimeType());
			json.put("size", size);
			json.put("caption", getCaption());
			if (subtype != FileEventData.SUBTYPE) {
				json.put("dur", getValue("data4"));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	/** The image to show, as a file:// uri: the thumbnail, else the full file; "" when neither is here. */
	public String getUrl() {
		String[] paths = { getThumbPath(), getFilePath(), getSourceThumbPath(), getSourcePath() };
		for (String path : paths) {
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				return "file://" + path;
			}
		}
		return "";
	}

	/** The thumbnail on this device: the downloaded one, else the one made before the upload. */
	public String getThumbnailPath() {
		String thumb = getThumbPath();
		if (!new File(thumb).exists() && !TextUtils.isEmpty(getSourceThumbPath())) {
			return getSourceThumbPath();
		}
		return thumb;
	}

	public boolean isDownloading() {
		return isDownloadStarted();
	}

	/** The attachment is at the server and its full file is not here yet. */
	public boolean isDownloadable() {
		return !TextUtils.isEmpty(getAttachmentId()) && !isDownloaded();
	}

	/**
	 * Has the factory fetch the attachment in the background: the thumbnail, and the full file
	 * too when full is set.
	 */
	public void download(Context context, boolean full) {
		setDownloadRequested(full);
		final IEventFactory factory = EventFactoryRegistry.getFactory(getType(), subtype);
		final Context appContext = context.getApplicationContext();
		final ImageAttachmentEventData attachment = this;
		if (factory != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					factory.open(appContext, attachment);
				}
			}).start();
		}
	}

	public boolean isDownloaded() {
		return new File(getFilePath()).exists();
	}
}

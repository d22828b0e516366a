package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import unique.packagename.util.StorageUtils;

/**
 * A file (document) attachment, subtype 6; the columns are those of ImageAttachmentEventData.
 */
public class FileEventData extends ImageAttachmentEventData {

	public static final int SUBTYPE = 6;

	public FileEventData() {
		super();
		subtype = SUBTYPE;
	}

	public FileEventData(Cursor cursor) {
		super(cursor);
	}

	public FileEventData(EventData other) {
		super(other);
	}

	/**
	 * A new outgoing file for uri, copied before the upload from the shared content file (see
	 * FileEventFactory).
	 */
	public static FileEventData create(SipUri uri, StorageUtils.SharedFile file) {
		FileEventData data = new FileEventData();
		data.number = uri.getUser();
		data.name = uri.displayName;
		data.direction = DIRECTION_OUTGOING;
		data.state = STATE_PENDING;
		data.timestamp = System.currentTimeMillis();
		data.size = file.size;
		data.values.put("data3", file.name);
		data.values.put("data4", file.uri);
		data.values.put("data6", file.mimeType);
		return data;
	}

	/** The shared content (a content uri) the file is copied from before it is uploaded. */
	public String getSourceUri() {
		return getValue("data4");
	}

	@Override
	public String getFolder() {
		return "files";
	}

	@Override
	public String getMimeType() {
		String mime = getValue("data6");
		return TextUtils.isEmpty(mime) ? "application/octet-stream" : mime;
	}
}

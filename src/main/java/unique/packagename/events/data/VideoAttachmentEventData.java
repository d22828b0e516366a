package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

/**
 * A video attachment; the columns are those of ImageAttachmentEventData (data6 the duration).
 */
public class VideoAttachmentEventData extends ImageAttachmentEventData {

	public VideoAttachmentEventData() {
		super();
		subtype = 2;
	}

	public VideoAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public VideoAttachmentEventData(EventData other) {
		super(other);
	}

	/** A new outgoing video of the file at path for target. */
	public static VideoAttachmentEventData fromVideoPath(SipUri target, String path) {
		return fill(new VideoAttachmentEventData(), target, path);
	}

	@Override
	public String getFolder() {
		return "videos";
	}

	@Override
	public String getMimeType() {
		String mime = getValue("data6");
		return TextUtils.isEmpty(mime) ? "video/mp4" : mime;
	}
}

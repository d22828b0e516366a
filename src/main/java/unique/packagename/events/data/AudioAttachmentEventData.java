package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

/**
 * A audio attachment; the columns are those of ImageAttachmentEventData (data6 the duration).
 */
public class AudioAttachmentEventData extends ImageAttachmentEventData {

	public static final int SUBTYPE = 4;

	public AudioAttachmentEventData() {
		super();
		subtype = 4;
	}

	public AudioAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public AudioAttachmentEventData(EventData other) {
		super(other);
	}

	/** A new outgoing voice note or audio file at path for uri. */
	public static AudioAttachmentEventData create(SipUri uri, String path) {
		AudioAttachmentEventData data = fill(new AudioAttachmentEventData(), uri, path);
		if (!data.values.containsKey("data6")) {
			data.values.put("data6", "audio/mp4");
		}
		return data;
	}

	/** The file to play: the downloaded one, else the recording waiting to be uploaded. */
	public String getLocalPath() {
		String file = getFilePath();
		if (!new java.io.File(file).exists() && !TextUtils.isEmpty(getSourcePath())) {
			return getSourcePath();
		}
		return file;
	}

	@Override
	public String getFolder() {
		return "audio";
	}

	@Override
	public String getMimeType() {
		String mime = getValue("data6");
		return TextUtils.isEmpty(mime) ? "audio/mp4" : mime;
	}
}

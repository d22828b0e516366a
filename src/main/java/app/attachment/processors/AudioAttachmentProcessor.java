package app.attachment.processors;

import android.content.Context;
import android.text.TextUtils;

import com.callmama.rcs.R;

import unique.packagename.events.data.EventData;

/**
 * Preview of an audio message: its kind, then its caption or name.
 */
public class AudioAttachmentProcessor extends MessageProcessor {

	@Override
	public String describe(Context context, EventData data) {
		String detail = data.getValue("data3");
		String kind = context.getString(R.string.att_type_audio);
		return TextUtils.isEmpty(detail) ? kind : kind + ": " + detail;
	}
}

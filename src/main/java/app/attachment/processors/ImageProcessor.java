package app.attachment.processors;

import android.content.Context;
import android.text.TextUtils;

import com.callmama.rcs.R;

import unique.packagename.events.data.EventData;

/**
 * Preview of a photo or video: its kind, then its caption or name.
 */
public class ImageProcessor extends MessageProcessor {

	@Override
	public String describe(Context context, EventData data) {
		String detail = data.getValue("data5").isEmpty() ? data.getValue("data3") : data.getValue("data5");
		String kind = context.getString(R.string.att_type_photo);
		return TextUtils.isEmpty(detail) ? kind : kind + ": " + detail;
	}
}

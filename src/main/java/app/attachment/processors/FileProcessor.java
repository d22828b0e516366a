package app.attachment.processors;

import android.content.Context;
import android.text.TextUtils;

import com.callmama.rcs.R;

import unique.packagename.events.data.EventData;

/**
 * Preview of a file: its kind, then its caption or name.
 */
public class FileProcessor extends MessageProcessor {

	@Override
	public String describe(Context context, EventData data) {
		String detail = data.getValue("data3");
		String kind = context.getString(R.string.att_type_file);
		return TextUtils.isEmpty(detail) ? kind : kind + ": " + detail;
	}
}

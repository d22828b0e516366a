package app.attachment.processors;

import android.content.Context;
import android.text.TextUtils;

import com.callmama.rcs.R;

import unique.packagename.events.data.EventData;

/**
 * Preview of a shared contact: its kind, then its caption or name.
 */
public class ContactVCardProcessor extends MessageProcessor {

	@Override
	public String describe(Context context, EventData data) {
		String detail = data.getValue("data2");
		String kind = context.getString(R.string.contact_info_share);
		return TextUtils.isEmpty(detail) ? kind : kind + ": " + detail;
	}
}

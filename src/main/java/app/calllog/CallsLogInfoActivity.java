package app.calllog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;
import unique.packagename.events.data.EventData;

/**
 * Hosts the details of one call-log event: ContactCallsLogInfoFragment when the caller is a
 * known contact ("contact_id"), else CallsLogInfoFragment.
 */
public class CallsLogInfoActivity extends BaseFragmentActivity {

	public static final String EXTRA_EVENT_DATA = "event_data";
	public static final String EXTRA_CONTACT_ID = "contact_id";

	public static Intent createIntent(Context context, EventData event, long contactId) {
		Intent intent = new Intent(context, CallsLogInfoActivity.class);
		intent.putExtra(EXTRA_EVENT_DATA, event);
		if (contactId > 0) {
			intent.putExtra(EXTRA_CONTACT_ID, contactId);
		}
		return intent;
	}

	@Override
	public Fragment getFragment() {
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_EVENT_DATA, getIntent().getParcelableExtra(EXTRA_EVENT_DATA));
		Fragment fragment;
		if (getIntent().hasExtra(EXTRA_CONTACT_ID)) {
			args.putLong(EXTRA_CONTACT_ID, getIntent().getLongExtra(EXTRA_CONTACT_ID, -1L));
			fragment = new ContactCallsLogInfoFragment();
		} else {
			fragment = new CallsLogInfoFragment();
		}
		fragment.setArguments(args);
		return fragment;
	}
}

package app.ui.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import app.calllog.CallsLogInfoActivity;
import app.core.BaseFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import util.StringUtils;

/**
 * The call-log tab: the calls of the events provider, newest first (all of them, or only the
 * missed ones with EXTRA_SHOW_TAB = FILTER_MISSED). A row opens the call's details; its call
 * button calls the number again; the dialpad button opens the dialer.
 */
public class CallLogFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_SHOW_TAB = "EXTRA_SHOW_TAB";
	public static final int FILTER_ALL = 0;
	public static final int FILTER_MISSED = 1;
	public static final int LOADER_CALLS = 20;

	public CallLogAdapter adapter;
	public ListView listView;
	public TextView emptyView;
	public int filter = FILTER_ALL;

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.calls_log_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			filter = getArguments().getInt(EXTRA_SHOW_TAB, FILTER_ALL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calls_fragment_call_log, container, false);
		listView = (ListView) view.findViewById(R.id.call_log_list);
		emptyView = (TextView) view.findViewById(R.id.call_log_empty);
		listView.setEmptyView(emptyView);
		adapter = new CallLogAdapter(getActivity());
		listView.setAdapter(adapter);
		view.findViewById(R.id.call_log_dialpad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), DialerFragmentActivity.class));
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Cursor cursor = (Cursor) adapter.getItem(position);
				if (cursor != null) {
					openDetails(new CallEventData(cursor));
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager.getInstance(this).initLoader(LOADER_CALLS, null, this);
	}

	public void openDetails(EventData event) {
		Contact contact = findContact(event);
		startActivity(CallsLogInfoActivity.createIntent(getActivity(), event, contact != null ? contact.id : -1L));
	}

	public static Contact findContact(EventData event) {
		if (StringUtils.contactSource == null || TextUtils.isEmpty(event.number)) {
			return null;
		}
		try {
			return StringUtils.contactSource.findByNumber(event.number, false);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void callAgain(EventData event) {
		SipUri uri = event.getRemoteUri();
		if (event.pay != 0) {
			CallActivity.startPaidCall(getActivity(), uri.toFormattedUri(), findContact(event));
		} else {
			CallActivity.startCall(getActivity(), uri.toFormattedUri(), findContact(event), false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = "deleted=0";
		String[] selectionArgs = null;
		if (filter == FILTER_MISSED) {
			selection += " AND direction=? AND subtype=1";
			selectionArgs = new String[] { String.valueOf(EventData.DIRECTION_INCOMING) };
		}
		return new CursorLoader(getActivity(), EventsContract.CallColumns.CALL_WITH_VOICEMAILS_URI,
				EventsContract.EventColumns.EVENTS_PROJECTION, selection, selectionArgs, "timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * One row per call: who, direction and length (or missed), when, and a call button.
	 */
	public class CallLogAdapter extends CursorAdapter {

		public CallLogAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.calls_call_log_row, parent, false);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			final CallEventData call = new CallEventData(cursor);
			TextView name = (TextView) view.findViewById(R.id.call_log_row_name);
			TextView details = (TextView) view.findViewById(R.id.call_log_row_details);
			TextView date = (TextView) view.findViewById(R.id.call_log_row_date);
			Contact contact = findContact(call);
			name.setText(contact != null && !TextUtils.isEmpty(contact.displayName) ? contact.displayName
					: !TextUtils.isEmpty(call.name) ? call.name : call.number);
			long seconds = call.getDurationSeconds();
			String length = String.format("%d:%02d", seconds / 60, seconds % 60);
			if (call.isMissed()) {
				details.setText(R.string.calls_log_missed);
			} else if (call.isOutgoing()) {
				details.setText(context.getString(R.string.calls_log_outgoing, length));
			} else {
				details.setText(context.getString(R.string.calls_log_incoming, length));
			}
			date.setText(DateUtils.getRelativeTimeSpanString(call.timestamp, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS));
			view.findViewById(R.id.call_log_row_call).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callAgain(call);
				}
			});
		}
	}
}

/*
 * Builds a detail screen for one call-log event. onCreate reads the event and registers with the
 * rate checker, and onCreateView binds the layout and either shows cached rates or asks for new
 * ones. onViewCreated then picks the action buttons and starts loader 1, whose cursor of matching
 * call rows feeds the list adapter. Rate replies arrive through onRateInfo, which fills the shared
 * entries map and refreshes both rate texts. Subclasses replace the display name, subtitle and
 * action wiring.
 */
package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.core.BaseFragment;
import app.core.BaseFragmentActivity;
import app.settings.callbacks.AppSettings;
import app.contact.info.actions.ContactImporter;
import app.events.adapter.EntryListAdapter;
import app.chat.attachment.CallEventEntry;
import app.chat.attachment.EntryItem;
import app.core.features.AppComponent;
import app.balance.CurrencyFormat;
import app.rates.RateChecker;
import app.rates.RateChecker.RateInfo;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.LinearListView;

/**
 * Shows one call-log event, read from the "event_data" argument. A paid event (pay != 0) decides
 * between free and international actions. Call and SMS rates come from RateChecker and are cached
 * in entries, keyed by number.
 */
public class CallsLogInfoFragment extends BaseFragment implements LoaderCallbacks<Cursor>, RateChecker.Listener {

    /**
     * Holds the action buttons and rate texts; its fields stay null until onCreateView binds them,
     * so setupFreeActions and setupInternationalActions must run after that, as onViewCreated
     * does.
     */
    public InfoViews views = new InfoViews();

    public AppBarLayout appBar;

    public EventData eventData;

    public ContactImporter resultHandler;

    /**
     * Taken from the app component in onCreate; when it is null no rate listener is registered.
     */
    public RateChecker dataManager;
    public boolean loaded = false;
    /**
     * Rate replies keyed by the number with every "int" removed, so a reply for "int" plus the
     * event number lands under eventData.number, where setupInternationalActions, onCreateView and
     * onRateInfo look it up.
     */
    public HashMap<String, RateInfo> entries = new HashMap<String, RateInfo>();

    /**
     * Created in onViewCreated before initLoader is called, so the loader callbacks that use it
     * find it set.
     */
    public EntryListAdapter adapter;

    public TextView nameView;

    public LinearLayout addNewContactPanel;

    public LinearLayout addExistingContactPanel;

    public LinearListView incomingList;

    public LinearLayout saveContactPanel;

    public LinearLayout actionsRow;
    /**
     * Set when a rate request is sent; onCreateView reuses a cached rate only after a request was
     * made, and otherwise, or when no entry exists yet, it sends a new request.
     */
    public boolean ratesRequested = false;

    /**
     * Falls back to the raw number when the event carries no name.
     */
    public String getDisplayName() {
		return eventData.name != null ? eventData.name : eventData.number;
	}

	public String getSubtitle() {
		return "";
	}
	
	/**
	 * Wires the three free buttons to the event's remote uri: SMS opens the message screen with no
	 * contact, while call and video start a call whose last flag is false for voice and true for
	 * video.
	 */
	public void setupFreeActions() {
		
		views.freeSmsButton.setOnClickListener(new OnClickListener() {
			
			@Override
            public void onClick(View v) {
              startActivity(MessagesFragmentActivity.createIntent(getActivity(),eventData.getRemoteUri(),null));
              	
			}
		});
		
		views.freeSmsButton.setVisibility(View.VISIBLE);
		
		views.freeCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallActivity.startCall(getActivity(),eventData.getRemoteUri(),false);
			}
		});
		
		views.freeCallButton.setVisibility(View.VISIBLE);

		views.freeVideoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CallActivity.startCall(getActivity(),eventData.getRemoteUri(),true);
			}
		});

		views.freeVideoButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Wires the paid SMS and call buttons and, when a rate for the event number is already cached,
	 * shows its call rate.
	 */
	public void setupInternationalActions() {
		
		views.intSmsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(MessagesFragmentActivity.createIntent(getActivity(),eventData.getRemoteUri(), null));
			}
		});
		
		views.intSmsButton.setVisibility(View.VISIBLE);
		
		views.intCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallActivity.startInternationalCall(getActivity(),eventData.getRemoteUri(), null);
			}
		});

		views.intCallButton.setVisibility(View.VISIBLE);
		
		if(entries.get(eventData.number)!=null) {
			views.callRateText.setText(CurrencyFormat.formatWithSymbol(entries.get(eventData.number).rate));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultHandler!=null)
			resultHandler.handleResult(this, requestCode, resultCode, data);
		
		if(resultCode==Activity.RESULT_OK) {
			getActivity().finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final AppComponent appComponent = (AppComponent) VippieApplication.getComponentHolder();
		dataManager = appComponent.rateChecker;
		
		if(dataManager!=null)
			dataManager.addListener(this);
		
		eventData = getArguments().getParcelable("event_data");
		
		
	}

	@Override
	public void onDestroy() {
		if(dataManager!=null)
			dataManager.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 1:
			return new CursorLoader(getActivity(), EventsContract.CallColumns.CALLS_URI, EventsContract.EventColumns.EVENTS_PROJECTION,
					"number=? AND date= ?", new String[] { eventData.number,Long.toString(eventData.date) }, "timestamp DESC");
		default:
			break;
		}
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.callslog_info, container,false);
		actionsRow = (LinearLayout) v.findViewById(R.id.actions_row);
		incomingList = (LinearListView) v.findViewById(R.id.contact_callog_incoming);
		
		saveContactPanel = (LinearLayout) v.findViewById(R.id.panel_found_user_save);
		addNewContactPanel = (LinearLayout) v.findViewById(R.id.panel_found_user_add_new);
		addExistingContactPanel = (LinearLayout) v.findViewById(R.id.panel_found_user_add_existing);
		
		views.freeSmsButton = (LinearLayout) v.findViewById(R.id.freesms);
		views.freeCallButton = (LinearLayout) v.findViewById(R.id.freecall);
		views.freeVideoButton = (LinearLayout) v.findViewById(R.id.freevid);
		views.intSmsButton = (LinearLayout) v.findViewById(R.id.int_sms);
		views.intCallButton = (LinearLayout) v.findViewById(R.id.int_call);
		views.callRateText = (TextView) v.findViewById(R.id.call_rate);
		views.smsRateText = (TextView) v.findViewById(R.id.sms_rate);
		
		nameView = (TextView) v.findViewById(R.id.callslog_info_name);

		appBar = (AppBarLayout) v.findViewById(R.id.appbar);

		views.freeOptionsText = (TextView) v
				.findViewById(R.id.free_options_text);

		v.findViewById(R.id.callslog_info_presence_text_section).setVisibility(View.INVISIBLE);

		nameView.setText(getDisplayName());

		saveContactPanel.setVisibility(View.VISIBLE);

		addNewContactPanel.setOnClickListener(new AddNewContactClickListener(
				this));

		addExistingContactPanel
				.setOnClickListener(new AddExistingContactClickListener(this));

		if (getActivity() instanceof BaseFragmentActivity) {
			Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
			((BaseFragmentActivity) getActivity()).setSupportActionBar(toolbar);
			ActionBar actionBar = ((BaseFragmentActivity) getActivity())
					.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			AppBarListener listener = new AppBarListener(this, actionBar);
			appBar.addOnOffsetChangedListener(listener);
		}
		
		// The call rate is shown from the cache only when a request was made before.
		String number = eventData.number;
		if(ratesRequested && entries.containsKey(number)) {
			views.callRateText.setText(CurrencyFormat.formatWithSymbol(entries.get(number).rate));
			views.callRateText.invalidate();
		}
		
		String smsNumber = eventData.number;
		if(ratesRequested && entries.containsKey(smsNumber)) {			
			views.smsRateText.setText(CurrencyFormat.formatWithSymbol(entries.get(smsNumber).smsRate));
		}else {
			//try to load new rate information
			ratesRequested = true;
			// The rate service is asked about "int" plus the number; for number 12345 the request
			// is "int12345", and onRateInfo strips "int" so the reply is stored under 12345.
			String intNumber = "int" + smsNumber;
			if(intNumber==null || intNumber.length()==0)
				return v;
			// Any exception from the account lookup or the rate request is logged, and the view is
			// still returned.
			try {
				AppSettings settings = (AppSettings) VippieApplication.getAccount();
				dataManager.checkRate(getActivity(),settings.getUsername(),settings.getPassword(),intNumber);
			}catch(Exception ex) {
				Log.e("CallsLogInfoFragment","",ex);
			}
		}

		return v;
	}	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case 1:
			adapter.changeCursor(null);
			break;
		}
	}	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 1:
			Cursor oldCursor = adapter.swapCursor(data);
			if(oldCursor!=null)
				oldCursor.close();
			break;
		}
	}	
	
	@Override
	public void onRateInfo(RateInfo info,String source) {
		if(!"".equals(info.rate)) {
			String originalPrefix = info.prefix;

			// rates are stored under the number without the "int" prefix
			entries.put(originalPrefix.replace("int", ""), info);
			RateInfo numberRate = entries.get(eventData.number);
			if(numberRate!=null) {
				views.smsRateText.setText(CurrencyFormat.formatWithSymbol(numberRate.smsRate));
				views.callRateText.setText(CurrencyFormat.formatWithSymbol(numberRate.rate));
			}
		}
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		actionsRow.setVisibility(View.VISIBLE);
		// The action set is chosen once, from the event's paid (international) flag.
		if (eventData.pay != 0) {
			setupInternationalActions();
		} else
			setupFreeActions();

		// The adapter starts with no cursor; loader 1 supplies one through onLoadFinished.
		adapter = new EntryListAdapter(getActivity(),new CallEntryTypes(),null);
		incomingList.setAdapter(adapter);

		String number = eventData.number;

	    // On recreation initLoader reuses the existing loader 1 and delivers its last cursor to
	    // onLoadFinished.
	    getLoaderManager().initLoader(1, null, this);
	}
	
	@Override
	public String getTitle(Context context) {
		return null;
	}	
	
	/**
	 * Provides a single view type: id 1 is drawn by CallEventEntry, and the inbound type and
	 * cursor arguments are ignored.
	 */
	public static class CallEntryTypes implements IEntryTypeProvider {

		public static final LinkedHashMap<Integer, EntryItem> renderers = new LinkedHashMap<Integer, EntryItem>();

		static {
			renderers.put(1, new CallEventEntry());
		}

		/**
		 * Copies the renderer keys in insertion order after the static block has filled renderers,
		 * so getIndex maps id 1 to 0 and any other id to -1.
		 */
		public static final List<Integer> viewTypeIds = new ArrayList<Integer>(renderers.keySet());

		@Override
		public int getViewTypeCount() {
			return renderers.size();
		}

		@Override
		public EntryItem getEntry(Integer viewTypeId, Integer inboundTypeId) {
			return renderers.get(viewTypeId);
		}

		@Override
		public int getIndex(Integer viewTypeId, Integer inboundTypeId, Cursor cursor) {
			return viewTypeIds.indexOf(viewTypeId);
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public Collection<EntryItem> getEntries() {
			return renderers.values();
		}
	}	

	public class InfoViews {
		public TextView callRateText;
		public TextView smsRateText;
		public LinearLayout freeSmsButton;
		public LinearLayout freeCallButton;
		public LinearLayout freeVideoButton;
		public LinearLayout intCallButton;
		public LinearLayout intSmsButton;
		public TextView freeOptionsText;
	}	
	
}

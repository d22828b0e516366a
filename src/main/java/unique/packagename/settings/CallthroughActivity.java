/*
 * Builds a settings screen for dialing out through an access number instead of VoIP, and keeps
 * every choice in the "CALLTHROUGH" shared preferences. onCreate wires the spinners, the number
 * field and the enable checkbox, then starts AccessListTask. That task downloads an XML list of
 * countries and access numbers, parses it off the main thread, and posts the results through the
 * shared handler. The posted work fills countryNames and numbers and resets the access spinner.
 * The static startCall and startCallThrough read those stored values later: they place a SIP call
 * when the SIP manager is registered on Wi-Fi or mobile data, and otherwise dial the stored access
 * number, comma pauses and the callee's user part.
 */
package unique.packagename.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import lib.voip.log.AppLog;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.CallthroughToggleListener;
import app.settings.callbacks.InternetErrorToast;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.core.BaseActivity;

import app.http.response.HttpResponse;
import common.http.HttpRequestSender;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import sip.base.AbstractSipManager;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.sip.SipManager;

public class CallthroughActivity extends BaseActivity {

	/**
	 * Set in onCreate; both adapters inflate rows with it, and the parse-error toast shows through
	 * it.
	 */
	public Context context;
	public Spinner accessSpinner, wifiSpinner, gsmSpinner, offlineSpinner, pauseSpinner;
	public EditText numberField;
	/**
	 * countryNames and numbers are parallel lists, where index i of one pairs with index i of the
	 * other. NumberSpinnerAdapter counts by countryNames but reads numbers, so both lists must
	 * always grow together.
	 */
	public ArrayList<String> countryNames = new ArrayList<String>();
	public ArrayList<String> numbers = new ArrayList<String>();
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * doInBackground run on the UI thread.
	 */
	public Handler handler = new Handler();
	public CheckBox enableBox;

	/**
	 * onCreate runs it once per activity; parseResponse only appends to the shared lists, so a
	 * second run would list every entry twice.
	 */
	public class AccessListTask extends AsyncTask<Void, Void, HttpResponse> {
		public final CallthroughActivity activity = CallthroughActivity.this;

        @Override
        public HttpResponse doInBackground(Void... params) {

            HttpResponse response = null;
            try
            {
	            HttpGet httpGet = new HttpGet(VippieApplication.getDataManager().buildUrl("/access_ani.xml"));
	            // A failed request or URL build lands in the catch below, which logs it, posts
	            // InternetErrorToast to the main thread and returns null.
	            response = HttpRequestSender.exchange(httpGet);
	            parseResponse(response);
            }catch(Exception e){
            	String tmp = "CallthroughActivity " + e;
            	AppLog.instance.error(tmp);
            	handler.post(new InternetErrorToast(this));
            	e.printStackTrace();
            	response = null;
            }
        	
            return response;
        }
        
        public void parseResponse(HttpResponse response){
            try
            {
        		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        		// The body string is turned back into UTF-8 bytes because the DOM parser reads
        		// from a stream.
        		Document doc = db.parse(new ByteArrayInputStream(response.body.getBytes(StandardCharsets.UTF_8)));
        		// Country and Number elements are paired by document order. If there are fewer
        		// Number elements, numlist.item(i) returns null and the exception goes to the
        		// catch below.
        		NodeList nlist  = doc.getElementsByTagName("Country"); 
            	NodeList numlist = doc.getElementsByTagName("Number");
        		
        		// Results are collected in local lists first, so the shared lists are only touched
        		// inside the posted runnable on the main thread.
        		final ArrayList<String> parsedNames = new ArrayList<String>();
        		final ArrayList<String> parsedNumbers = new ArrayList<String>();
        		for (int i = 0; i < nlist.getLength(); i++) {
        			parsedNames.add(nlist.item(i).getTextContent());
        			parsedNumbers.add(numlist.item(i).getTextContent()); 
        		}
        		handler.post(new Runnable() {
					
					@Override
					public void run() {
						countryNames.addAll(parsedNames);
						numbers.addAll(parsedNumbers);
						// A fresh adapter is set because this adapter ignores observers, so
						// setting a new one is the only way to make the spinner rebuild its rows.
						accessSpinner.setAdapter(new NumberSpinnerAdapter());
						// The selection is restored only when the stored value is not a suffix of
						// "-1", which skips the "-1" default for nothing stored. indexOf gives -1
						// when the stored number is no longer in the downloaded list.
						if(!"-1".endsWith(getStoredAccess()))
							accessSpinner.setSelection(numbers.indexOf(getStoredAccess()));
						// Hides the placeholder text and reveals the spinner; the 3-second timer
						// in onCreate does the same if the list is slow.
						showSpinner(CallthroughActivity.this);
					}
				});
            }
            catch(Exception ex)
            {
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(context, "Problem parsing the response", Toast.LENGTH_LONG).show();
					}
				});
            	ex.printStackTrace();               
            }
        }
    }
	
	/**
	 * Offers the fixed VoIP and call-through choices for the Wi-Fi, GSM and offline spinners. mode
	 * is the position that gets a check mark in the dropdown, and each spinner's listener sets it
	 * on selection. The observer methods are empty, so the spinner is never told about changes.
	 */
	public class OptionSpinnerAdapter implements SpinnerAdapter{

		public int mode = 0;

				
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		
		@Override
		public int getCount() {
			// Three rows: position 0 is VoIP, 1 is call-through, and 2 falls to the default case,
			// which shows the VoIP label again.
			return 3;
		}
		
		@Override
		public Object getItem(int position) {
			String content = "";
			
			switch (position) {
			case 0:
				content = getString(R.string.callthrough_use_voip);
				break;
			case 1:
				content = getString(R.string.callthrough_use_callthrough);
				break;
			default:
				content = getString(R.string.callthrough_use_voip);
				break;
			}
			
			return content;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				// A recycled closed view is reused, and only its label is rewritten.
				v = LayoutInflater.from(context).inflate(R.layout.callthrough_number_row_closed, null);
			}
			String content = (String) getItem(position);
			TextView nameText = (TextView) v.findViewById(R.id.spinner_name);
			nameText.setText(content);
			return v;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The dropdown row is always inflated fresh, so a check mark made visible on one row
			// cannot carry over to another position.
			View v = LayoutInflater.from(context).inflate(R.layout.callthrough_number_row_open, null);
			String content = (String) getItem(position);
			TextView nameText = (TextView) v.findViewById(R.id.spinner_name);
			nameText.setText(content);
			
			if(position == mode){
				v.findViewById(R.id.spinner_check).setVisibility(View.VISIBLE);
			}
			
			return v;
		}
	}
	
	/**
	 * Reads the activity's shared lists each time it is called, so it reflects whatever
	 * AccessListTask has posted so far. Each item is the access number, not the country name.
	 */
	public class NumberSpinnerAdapter implements SpinnerAdapter{
						
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		
		@Override
		public int getCount() {
			// Zero until the task's results arrive, so the spinner is empty and onItemSelected
			// cannot index into numbers.
			return countryNames.size();
		}
		
		@Override
		public Object getItem(int position) {
			return numbers.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				v = LayoutInflater.from(context).inflate(R.layout.callthrough_number_row_closed, null);
			}
			
			String number = numbers.get(position);
			TextView nameText = (TextView) v.findViewById(R.id.spinner_name);
			TextView numberText = (TextView) v.findViewById(R.id.spinner_number);
			nameText.setText(countryNames.get(position));
			numberText.setText(number);
			return v;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.callthrough_number_row_open, null);
			String number = numbers.get(position);
			TextView nameText = (TextView) v.findViewById(R.id.spinner_name);
			TextView numberText = (TextView) v.findViewById(R.id.spinner_number);
			nameText.setText(countryNames.get(position));
			// In either branch, the check mark appears only on the row whose number equals the
			// stored access number.
			if(position == 0) {
				if(getStoredAccess().equals(numbers.get(position)))
					v.findViewById(R.id.spinner_check).setVisibility(View.VISIBLE);
			} else {
				if(getStoredAccess().equals(numbers.get(position)))
					v.findViewById(R.id.spinner_check).setVisibility(View.VISIBLE);
			}
			numberText.setText(number);
			return v;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_callthrought_activity);
		context = this;
		
		// Makes the country and number area visible, while the spinner itself stays hidden behind
		// its placeholder until showSpinner runs.
		findViewById(R.id.callthrough_countries_container).setVisibility(View.VISIBLE);
		
		accessSpinner = (Spinner) findViewById(R.id.callthrough_spinner);
		// Starts with empty lists; AccessListTask's posted runnable replaces this adapter once the
		// download is parsed.
		accessSpinner.setAdapter(new NumberSpinnerAdapter());
		accessSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen access number string is stored under ACCESS, which getStoredAccess
				// and startCallThrough read.
				String number = numbers.get(position);
										
				SharedPreferences prefs = getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
				prefs.edit().putString("ACCESS", number).commit();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		wifiSpinner = (Spinner) findViewById(R.id.callthrough_spinner_wifi);
		wifiSpinner.setAdapter(new OptionSpinnerAdapter());
		wifiSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences prefs = getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
				((OptionSpinnerAdapter) parent.getAdapter()).mode = position;
				prefs.edit().putInt("WIFI", position).commit();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// Restores the saved Wi-Fi choice; 0 (VoIP) is the default.
		wifiSpinner.setSelection(getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE).getInt("WIFI", 0));
		
		gsmSpinner = (Spinner) findViewById(R.id.callthrough_spinner_gsm);
		OptionSpinnerAdapter gsmAdapter = new OptionSpinnerAdapter();
		// mode 1 only sets the initial check mark; the listener overwrites it with the restored
		// selection once the spinner reports it.
		gsmAdapter.mode = 1;
		gsmSpinner.setAdapter(gsmAdapter);
		gsmSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences prefs = getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
				((OptionSpinnerAdapter) parent.getAdapter()).mode = position;
				prefs.edit().putInt("GSM", position).commit();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		gsmSpinner.setSelection(getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE).getInt("GSM", 0));
		
		offlineSpinner = (Spinner) findViewById(R.id.callthrough_spinner_offline);
		offlineSpinner.setAdapter(new OptionSpinnerAdapter());
		offlineSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences prefs = getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
				((OptionSpinnerAdapter) parent.getAdapter()).mode = position;
				prefs.edit().putInt("Offline", position).commit();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// Offline defaults to 1, which is call-through, unlike Wi-Fi and GSM.
		offlineSpinner.setSelection(getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE).getInt("Offline", 1));
		
		numberField = (EditText) findViewById(R.id.callthrough_number);
		// The caller ID defaults to "+" plus the phone number from AppSettings, and onPause saves
		// it back when the screen finishes.
		numberField.setText(VippieApplication.instance.getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE).getString("ID", "+"+AppSettings.getInstance().getPhoneNumber()));
		
		// After 3 seconds the access spinner is shown even if the list has not loaded, so the
		// placeholder does not stay up forever.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showSpinner(CallthroughActivity.this);
			}
		}, 3*1000);
		

		//set options and adapter for pause setting 
		ArrayList<String> list = new ArrayList<String>();
		// The pause choices 1 to 3 are stored as position + 1, so picking "2" (position 1) stores
		// 2.
		list.add("1");
		list.add("2");
		list.add("3");
		pauseSpinner = (Spinner) findViewById(R.id.callthrough_spinner_pause);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
		pauseSpinner.setAdapter(adapter);
		//set item selected listener
		pauseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences prefs = getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
				// The stored value is the number of commas startCallThrough puts between the
				// access number and the callee.
				prefs.edit().putInt("pause", position+1).commit();
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		//set selected item from stored data
		pauseSpinner.setSelection(
				VippieApplication.instance.getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE).getInt("pause", 1) -1);
		
		//enable callthrough checkbox
		enableBox = (CheckBox) findViewById(R.id.callthrough_enable);
		// The controls are enabled from AppSettings before the listener is attached, so setChecked
		// here does not fire CallthroughToggleListener.
		boolean enabled = AppSettings.getInstance().isCallthroughEnabled();
		enableBox.setChecked(enabled);
		setControlsEnabled(enabled);
		enableBox.setOnCheckedChangeListener(new CallthroughToggleListener(this));
		
		// Started last, once every view field is assigned, because its posted runnable touches
		// accessSpinner.
		new AccessListTask().execute();
		
	}
	
	/**
	 * Static and taking the activity as an argument, so the posted runnables and the timer can
	 * call it with CallthroughActivity.this.
	 */
	public static void showSpinner(CallthroughActivity activity) {
		activity.findViewById(R.id.callthrough_spinner_text_container).setVisibility(View.GONE);
		activity.accessSpinner.setVisibility(View.VISIBLE);		
	}
	
	public static void enableControls(CallthroughActivity activity, boolean value) {
		activity.setControlsEnabled(value);
	}
	
	/**
	 * Toggles all six inputs together. enableBox is not included, so the user can always switch
	 * call-through back on.
	 */
	public final void setControlsEnabled(boolean value) {
		accessSpinner.setEnabled(value);
		wifiSpinner.setEnabled(value);
		gsmSpinner.setEnabled(value);
		offlineSpinner.setEnabled(value);
		pauseSpinner.setEnabled(value);
		numberField.setEnabled(value);
	}
	
	@Override
	public String getScreenTitle() {
		return getString(R.string.callthrough_title);
	}
	
	/**
	 * Returns the current call-through flag to the caller as the "enable_callthru" extra, with
	 * RESULT_OK.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("enable_callthru", AppSettings.getInstance().isCallthroughEnabled());
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	public void onPause() {
	
		// The caller ID is saved only when the screen is finishing and the trimmed text is not
		// empty. An empty field keeps the previously stored ID.
		if(isFinishing()){
			String id = numberField.getText().toString().trim();
			if(!id.equals("")){
				SharedPreferences prefs = getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
				prefs.edit().putString("ID", id).commit();
			}
		}
		
		super.onPause();
	}
	
	/**
	 * "-1" marks that no access number has been chosen.
	 */
	public static String getStoredAccess() {
		return VippieApplication.instance.getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE).getString("ACCESS", "-1");
	}
	
	/**
	 * Wi-Fi and mobile data follow the same rule: a registered SIP manager gets a VoIP call,
	 * otherwise call-through. With no connection it always goes to call-through, whatever the
	 * registration.
	 */
	public static void startCall(Activity ctx, SipUri sipUri, Contact toCall){
		if(VippieApplication.isWifiConnected()){
			if(((AbstractSipManager) SipManager.getInstance()).registered)
				CallActivity.start(ctx, sipUri.getAddress(), toCall);
			else
				startCallThrough(ctx, sipUri);
		} else if(VippieApplication.isMobileConnected()){
			if(((AbstractSipManager) SipManager.getInstance()).registered)
				CallActivity.start(ctx, sipUri.getAddress(), toCall);
			else
				startCallThrough(ctx, sipUri);
		} else {
			startCallThrough(ctx, sipUri);
		}
	}
	
	
	public static void startCallThrough(final Activity ctx, SipUri sipUri) {
		// Only the user part of the SIP URI is dialed, with no host.
		final String toCall = sipUri.user;
		String access =  getStoredAccess();
		String format = "%s%s%s";
		String pausePart = "";
		String dial = "";
		
		// "-1" means no access number has been stored yet
		if(!TextUtils.isEmpty(access) && !"-1".equals(access)) {
			final SharedPreferences prefs = VippieApplication.instance.getSharedPreferences("CALLTHROUGH", Context.MODE_PRIVATE);
			// Defaults to one pause, matching the pause spinner's default. For example, access
			// "100", pause 2 and user "555" dial "100,,555".
			int pause = prefs.getInt("pause", 1);
			// each comma makes the dialer pause before sending the callee's number
			for(int i=0; i<pause; i++){
				pausePart = pausePart.concat(",");
			}
			dial = String.format(format, access, pausePart, toCall);			
			VippieApplication.nativeCall(ctx, dial);
		} else {
			// Shown when no access number is stored, so nothing is dialed.
			Toast.makeText(ctx, ctx.getString(R.string.error_configure_call_thru), Toast.LENGTH_LONG).show();
		}
	}
	
}

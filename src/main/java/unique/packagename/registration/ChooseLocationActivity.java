/*
 * Lets the user pick a region from a spinner. The spinner is filled with labels from a resource
 * array. It starts on the region ISO code saved in the account config, or else on the label that
 * matches the SIM's country code. Tapping the agree view passes this activity to a
 * RegionConfirmListener.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.BaseActivity;
import app.registration.country.CountrySpinnerAdapter;
import app.registration.country.RegionConfirmListener;
import app.settings.callbacks.AppSettings;
import lib.voip.log.AppLog;

import unique.packagename.VippieApplication;

public class ChooseLocationActivity extends BaseActivity {
	public CountrySpinnerAdapter adapter;
	
	@Override
	public void setToolbarSubtitle(String subtitle) {
		// The action bar is only given a non-null subtitle; a null one leaves the current subtitle
		// in place.
		if (subtitle != null)
			getSupportActionBar().setSubtitle(subtitle);
	}
	
	@Override
	public void setupActionBar() {
		// Some layouts or themes supply no support action bar, so every call here is skipped when
		// it is null.
		if (getSupportActionBar()!= null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			setToolbarSubtitle(getAppName());
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_choose_location);
		setupActionBar();		
		
		regionSpinner = (Spinner)findViewById(R.id.registration_region_spiner);	
		
		// RegionAdapter replaces the base country list with the region labels, so spinner
		// positions follow the order of that array.
		adapter = new RegionAdapter(this);
		regionSpinner.setAdapter(adapter);		
		
		// initiate region spinner
				
			AppSettings	settings = (AppSettings) VippieApplication.getAccount();
			// A non-empty saved ISO code takes priority over the SIM country.
			String region_i=settings.config.values.get("region_iso").value;
			if(!TextUtils.isEmpty(region_i)){								
				// The index found in regions_iso is used directly as the spinner position, so
				// regions_iso and the label array must list regions in the same order. If no code
				// matches, the spinner keeps its default selection.
				String[] countryIo = this.getResources().getStringArray(R.array.regions_iso);
				for(int i=0;i<countryIo.length;i++){
					String s=countryIo[i];
					if(s.equals(region_i)){
						regionSpinner.setSelection(i);
						break;
					}
				}
			}else{
				// This runs only when nothing is saved. The SIM country code is matched
				// case-sensitively against bracketed codes in the labels. For example, "de"
				// selects the first label containing "[de]". An empty code, or a code no label
				// contains, leaves position 0.
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				String countryISO = tm.getSimCountryIso();
				// pick the entry whose label holds the SIM country code in brackets
				int position = 0;
				if (!countryISO.equals("")) {
					for (int i = 0; i < adapter.getCount(); i++) {
						String item = adapter.getItem(i).toString();
						if (item.contains("[" + countryISO + "]")) {
							position = i;
							break;
						}
					}
				}
				regionSpinner.setSelection(position, true);
			}
		
		
		
		// initiate listener
		agreeLocationView = (TextView) findViewById(R.id.agree_location);
		agreeLocationView.setOnClickListener(new RegionConfirmListener(this));
	}

	public class RegionAdapter extends CountrySpinnerAdapter {
		public RegionAdapter(Context context) {
			super(context);
		}
		@Override
		public void loadCountries(Context context) {
			try {
				countryNames = context.getResources().getStringArray(R.array.regions);
			} catch (Resources.NotFoundException e) {
				AppLog.instance.error("RegistrationActivity error loading country spiner entries: " + e);
				countryNames = new String[0];
			}
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when one is given, and a new row is inflated only
			// otherwise.
			convertView = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.registration_spinner_item, null);

			final String countryName = (String) getItem(position);
			((TextView) convertView.findViewById(R.id.label)).setText(shortName(countryName));

			loadFlag(convertView, countryName);

			return convertView;
		}
	};
	public Spinner regionSpinner;
	public TextView agreeLocationView;

	@Override
	public String getAppName() {
		return getString(org.webrtc.R.string.app_name);
	}

	@Override
	public boolean isBackEnabled() {
		
		// Reports back navigation as disabled for this screen.
		return false;
	}

}

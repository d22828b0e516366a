/*
 * Saves the region chosen on the location screen and continues to login. The ISO is parsed from
 * the selected spinner label and stored in upper case. The web server address is set to a fixed
 * value and the provisioning address is cleared. Settings are saved and the data manager's server
 * base is updated before the login intent starts.
 */
package app.registration.country;

import android.view.View;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.registration.ChooseLocationActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;

public class RegionConfirmListener implements View.OnClickListener {
		public final ChooseLocationActivity activity;

		public RegionConfirmListener(ChooseLocationActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			ChooseLocationActivity act = this.activity;
			// The selected label must contain a bracketed ISO code.
			String iso = act.adapter.parseIso((String) act.regionSpinner
					.getSelectedItem());
			
			// Region iso
			SettingsStore settings = ((AppSettings) VippieApplication.getAccount())
					.settings;
			settings.setString("region_iso", iso.toUpperCase());
			//Web server url
			settings.setString("web_server_url", "https://server.app.example/emcd/");
			settings.setString("provisioning_server_url", "");
			settings.saveToDefaultPrefs();
			VippieApplication.getDataManager().serverBase = "https://server.app.example/emcd/";
			
			act.startActivity(SingleActivityLogin.createIntent(act));
		}
	}

/*
 * Keeps the fragment's selectedIndex in step with the spinner and reports each pick together with
 * its dial code.
 */
package app.registration.country;

import android.view.View;
import android.widget.AdapterView;

public class CountrySelectionListener implements AdapterView.OnItemSelectedListener {
		public final BaseRegistrationFragment fragment;

			    public CountrySelectionListener(BaseRegistrationFragment fragment){
		    	this.fragment = fragment;
		    }

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,
		        int position, long id) {
		      // Set before the call because getSelectedDialCode reads selectedIndex.
		      fragment.selectedIndex = position;
		      fragment.onCountrySelected(
		          position, fragment.getSelectedDialCode());
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		      // Falls back to the first position, which is also the default index.
		      fragment.selectedIndex = 0;
		    }
		  }

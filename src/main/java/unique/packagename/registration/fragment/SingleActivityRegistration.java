/*
 * Hosts two registration fragments from the layout, one for the phone number and one for the id,
 * and lets a launch extra hide one of them. onCreate looks up both fragments and the "or" label,
 * then, when the intent has extras, passes registration_type_extra to onStateChanged and hands the
 * same extras to the number fragment, which may fill in the number and country and move its state
 * controller on. onStateChanged uses the three fields, so it only works after onCreate has
 * assigned them. withRegistrationType is the helper callers use to put that extra on the launch
 * intent.
 */
package unique.packagename.registration.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;

import app.core.BaseActivity;
import app.registration.listener.RegistrationStateListener;

import unique.packagename.registration.number.RegistrationFragment;

@Deprecated
public class SingleActivityRegistration extends BaseActivity implements RegistrationStateListener {
	public RegistrationFragment numberFragment;
	public Fragment idFragment;
	public TextView modeOrLabel;

	/**
	 * Returns the intent that putExtra returns, so the call can be chained while building the
	 * intent.
	 */
	public static Intent withRegistrationType(Intent intent, int regType) {
		return intent.putExtra("registration_type_extra", regType);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_registration);

		// The cast needs the fragment declared under this id to be the number
		// RegistrationFragment.
		numberFragment = (RegistrationFragment) getSupportFragmentManager().findFragmentById(R.id.single_screen_register_number);
		idFragment = getSupportFragmentManager().findFragmentById(R.id.single_screen_register_id);

		modeOrLabel = (TextView) findViewById(R.id.registration_mode_or);

		Bundle args = getIntent().getExtras();
		if (args != null) {
			// getInt gives 0 for a missing key, and 0 matches no case in onStateChanged, so both
			// fragments stay visible.
			onStateChanged(args.getInt("registration_type_extra"));

			// The number is filled only when loadNumberFromArguments returns true. An empty
			// pendingPhoneNumber falls back to the device number.
			if (numberFragment.loadNumberFromArguments(args)) {
				String number = numberFragment.pendingPhoneNumber;
				if (number.length() == 0) {
					number = numberFragment.getDevicePhoneNumber();
				}
				numberFragment.phoneNumberField.setText(number);

				if (numberFragment.pendingCountryCode.length() > 0) {
					numberFragment.selectCountry(numberFragment.pendingCountryCode, false);
				}
				RegistrationFragment.StateController state = numberFragment.stateController;
				// Only state 10 is turned into 1. Any other state is left as it was.
				if (state.currentState == 10) {
					state.onStateChanged(1);
				}
			}
		}
	}

	@Override public void onStateChanged(int newState) {
		Fragment newFragment = null;
		// Example: 2 hides the number fragment and 1 hides the id fragment. Any other value leaves
		// newFragment null, and nothing changes.
		switch (newState) {
			case 2:
				newFragment = numberFragment;
				break;
			case 1:
				newFragment = idFragment;
				break;
		}

		if (newFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Fades in on enter and out on exit. The zeros mean no animation when the back stack
			// is popped.
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);
			transaction.hide(newFragment);
			transaction.commit();

			modeOrLabel.setVisibility(View.GONE);
		}
	}

	@Override public String getScreenTitle() {
		return getString(R.string.registration_create_account_title);
	}

	/**
	 * Returning false turns off back navigation from this screen.
	 */
	@Override public boolean isBackEnabled() {
		return false;
	}
}

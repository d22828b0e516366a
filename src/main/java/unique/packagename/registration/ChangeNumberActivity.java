package unique.packagename.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;

import app.registration.listener.RegistrationStateListener;
import registration.ui.ChangeNumberFragment;

/**
 * Host of ChangeNumberFragment, which needs an activity that takes its result
 * (ChangeNumberResultListener) and, as every number registration form, its form changes
 * (RegistrationStateListener). The signed-in user gives a new number, confirms it with the code
 * sent to it (/spn.ashx), and the screen closes with the new number as its result.
 */
public class ChangeNumberActivity extends AppCompatActivity
		implements ChangeNumberFragment.ChangeNumberResultListener, RegistrationStateListener {

	/** The result extra: the new number, digits with the country code. */
	public static final String EXTRA_NEW_NUMBER = "new_number";

	public static Intent createIntent(Context context) {
		return new Intent(context, ChangeNumberActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_login);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_content, new ChangeNumberFragment())
					.commit();
		}
	}

	@Override
	public void onNumberChanged(String newNumber) {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_NEW_NUMBER, newNumber));
		finish();
	}

	@Override
	public void onStateChanged(int newState) {
		// The number form is the only form on this screen: a change of form has nothing to switch.
	}
}

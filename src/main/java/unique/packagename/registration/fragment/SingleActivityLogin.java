package unique.packagename.registration.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;

import app.registration.callbacks.LoginFragment;
import app.registration.listener.RegistrationStateListener;
import unique.packagename.registration.number.RegistrationFragment;

/**
 * createIntent stores 1 under EXTRA_START_FRAGMENT, so onCreate opens LoginFragment. An intent
 * without this extra opens the number RegistrationFragment.
 */
public class SingleActivityLogin extends AppCompatActivity implements RegistrationStateListener {
	public static Intent createIntent(Context ctx) {
		Intent intent = new Intent(ctx, SingleActivityLogin.class);
		intent.putExtra("EXTRA_START_FRAGMENT", 1);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A missing extra reads as 0, unless an activation link (?code=) opened this screen: the
		// login screen handles it. Any nonzero value selects the login screen.
		int startFragment = getIntent().getIntExtra("EXTRA_START_FRAGMENT", getIntent().getData() != null ? 1 : 0);
		if (startFragment == 0) {
			// The first screen is passed with backStackTag false, so it is not added to the back
			// stack.
			showFragment(new RegistrationFragment(), false);
		} else {
			showFragment(new LoginFragment(), false);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // The toolbar home arrow behaves like a back press. Every other item goes to the
	    // superclass.
	    if (item.getItemId() == android.R.id.home) {
	        onBackPressed();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
    }

	public void showFragment(Fragment fragment, boolean backStackTag) {
		// put the fragment into the content container, optionally onto the back stack, then commit
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_content, fragment, null);

		if (backStackTag)
			transaction.addToBackStack(null);

		transaction.commit();
	}

	/**
	 * The registration fragments report which form the user works with, as on
	 * SingleActivityRegistration: 1 the phone number form, 2 the id form (here the id login).
	 */
	@Override
	public void onStateChanged(int newState) {
		if (newState == 1) {
			showFragment(new RegistrationFragment(), true);
		} else if (newState == 2) {
			showFragment(new LoginFragment(), true);
		}
	}
}

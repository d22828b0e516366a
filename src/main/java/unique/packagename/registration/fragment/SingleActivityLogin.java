package unique.packagename.registration.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import c.a.k.j_2;
import c.k.a.h_2;

import com.callmama.rcs.R;

import app.registration.callbacks.LoginFragment;
import app.core.registration.number.RegistrationNumberFragment;

/**
 * createIntent stores 1 under EXTRA_START_FRAGMENT, so onCreate opens LoginFragment. An intent
 * without this extra opens RegistrationNumberFragment.
 */
public class SingleActivityLogin extends j_2 {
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
		// A missing extra reads as 0. Any nonzero value selects the login screen.
		int startFragment = getIntent().getIntExtra("EXTRA_START_FRAGMENT", 0);
		if (startFragment == 0) {
			// The first screen is passed with backStackTag false, so it is not added to the back
			// stack.
			showFragment(new RegistrationNumberFragment(), false);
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
		h_2 fM = (h_2) getSupportFragmentManager();
		// put the fragment into the content container, optionally onto the back stack, then commit
		c.k.a.a transaction = new c.k.a.a(fM);
		transaction.g(R.id.fragment_content, fragment, null);

		if (backStackTag)
			transaction.b(null);

		transaction.c();
	}
}

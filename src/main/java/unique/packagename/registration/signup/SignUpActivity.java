/*
 * Hosts the sign-up and login screens and turns the results reported by the sign-up presenter into
 * screen changes. onCreate builds a SignUpByNumberHandler presenter, initialises it with the
 * device id, creates a RegistrationHandler, and then picks the first fragment from the int extra
 * set by createSignUpIntent or createLoginIntent. Most SignUpView callbacks post to the UI thread,
 * close the shared progressDialog, and then either show a toast, swap in a SignUpCodeFragment, or
 * call completeRegistration. completeRegistration stores the credentials and number, creates the
 * system account and restarts Main. onDestroy resets the presenter.
 */
package unique.packagename.registration.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.ActivityCompat;

import common.http.HttpRequestSender;

import com.callmama.rcs.R;

import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.account.AccountAuthenticator;
import app.core.registration.signup.SignUpViewAdapter;
import app.registration.signup.RegistrationHandler;
import app.registration.signup.SignUpByNumberHandler;
import app.registration.signup.SignUpView;
import app.signup.views.LogInByUsernameFragment;
import app.signup.views.SignUpByNumberFragment;
import app.signup.views.SignUpCodeFragment;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * App sign up.
 *
 * Handle sign up result.
 * Navigate through sign up flow (fragments).
 *
 */
public class SignUpActivity extends AppCompatActivity implements SignUpView{

	/**
	 * Request code that onRequestPermissionsResult reacts to; results with any other code are
	 * ignored.
	 */
	private static final int	RES_PERMISSION_ID	= 5;

	/**
	 * Intent extra that picks the first fragment. When it is absent, reading it falls back to
	 * ARG_VALUE_LOGIN_FRAGMENT, and a value other than 0 or 1 matches no case, so no fragment is
	 * shown.
	 */
	protected static final String ARG_EXTRA_FRAGMENT = "EXTRA_START_FRAGMENT";
	protected static final int ARG_VALUE_LOGIN_FRAGMENT = 0;
	protected static final int ARG_VALUE_REGISTER_FRAGMENT = 1;

	/**
	 * Created in onCreate and reset in onDestroy; requestVerification hands numbers to it through
	 * start2.
	 */
	public SignUpByNumberHandler presenter;

	/**
	 * Rebuilt each time the setup runs, both in onCreate and after a permission result, so earlier
	 * instances are dropped.
	 */
	public RegistrationHandler	callbackHandler;

	/**
	 * Shared by requestVerification, which creates the dialog only when this is null, and
	 * hideProgressDialog, which dismisses it and sets it back to null; so this field holds at most
	 * one open dialog.
	 */
	public ProgressDialog	progressDialog;

	public SignUpActivity() {
		new Fragment();
	}

	/**
	 * Extra value 1 makes the activity open LogInByUsernameFragment with empty registration data.
	 */
	public static Intent createSignUpIntent(Context context) {
		Intent i = new Intent(context, SignUpActivity.class);
		i.putExtra(ARG_EXTRA_FRAGMENT, ARG_VALUE_REGISTER_FRAGMENT);
		return i;
	}

	/**
	 * Extra value 0 makes the activity open SignUpByNumberFragment.
	 */
	public static Intent createLoginIntent(Context context) {
		Intent i = new Intent(context, SignUpActivity.class);
		i.putExtra(ARG_EXTRA_FRAGMENT, ARG_VALUE_LOGIN_FRAGMENT);
		return i;
	}

	/**
	 * Shows a fragment in R.id.contentFragment. When addToBackStack is false, Back does not return
	 * to the previous fragment. Server replies call this too, so a change made after the activity
	 * state is saved is allowed to be lost rather than throw.
	 */
	public final void replaceFragment(Fragment newFragment, boolean addToBackStack ) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.contentFragment, newFragment);
		if(addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Shows the username fragment with the given data instead of the empty data used at start; the
	 * change is not added to the back stack.
	 */
	public void showRegistrationFragment(
			RegistrationParameters registrationParams,
			RegistrationNumber registrationNumber) {
		Fragment fragment = LogInByUsernameFragment.newInstance(registrationParams, registrationNumber);
		replaceFragment(fragment,false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_activity);

		// The activity is passed twice, once as the context and once as the view that receives
		// results; init gets the device id before any fragment is shown.
		this.presenter = new SignUpByNumberHandler(this, this);
		this.presenter.init(HttpRequestSender.getDeviceId(this));
		// SignUpViewAdapter wraps this activity so the RegistrationHandler reports back into the
		// same callbacks.
		this.callbackHandler = new RegistrationHandler(this, new SignUpViewAdapter(this));

		Intent intent = this.getIntent();
		int extra = intent.getIntExtra(ARG_EXTRA_FRAGMENT, ARG_VALUE_LOGIN_FRAGMENT);
		// For example, createSignUpIntent sets 1, so this opens LogInByUsernameFragment with a
		// RegistrationNumber("", ""), which the two-argument constructor marks as an email
		// registration with an empty preparedNumber.
		switch(extra) {
			case ARG_VALUE_LOGIN_FRAGMENT: {
				replaceFragment(new SignUpByNumberFragment(),false);
				break;
			}
			case ARG_VALUE_REGISTER_FRAGMENT: {
				Fragment fragment = LogInByUsernameFragment.newInstance(
						new RegistrationParameters("", "", "", ""),
						new RegistrationNumber("", ""));
				replaceFragment(fragment,false);
				break;
			}
		}
	}


	@Override
	public void onDestroy() {
		// Reset runs before super.onDestroy, while the activity is still valid.
		this.presenter.reset();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case RES_PERMISSION_ID: {
				//Fail if any of permissions are not granted
				if (grantResults.length > 0) {
					// The loop does not stop early, so a single denied entry among several grants
					// still makes the whole result a denial.
					boolean allPermAccepted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							allPermAccepted = false;
						}
					}
					// Repeats the onCreate setup: the presenter is initialised again with the
					// device id, a new RegistrationHandler is made, and the first fragment is
					// chosen again from the same extra.
					if (allPermAccepted) {
						this.presenter.init(HttpRequestSender.getDeviceId(this));
						this.callbackHandler = new RegistrationHandler(this, new SignUpViewAdapter(this));
						Intent intent = this.getIntent();
						int extra = intent.getIntExtra(ARG_EXTRA_FRAGMENT, ARG_VALUE_LOGIN_FRAGMENT);
						switch (extra) {
							case ARG_VALUE_LOGIN_FRAGMENT: {
								replaceFragment(new SignUpByNumberFragment(), false);
								break;
							}
							case ARG_VALUE_REGISTER_FRAGMENT: {
								Fragment fragment = LogInByUsernameFragment.newInstance(
										new RegistrationParameters("", "", "", ""),
										new RegistrationNumber("", ""));
								replaceFragment(fragment, false);
								break;
							}
						}
					}
					else {
						// Any denial closes the activity without showing a fragment.
						this.finish();
					}
				}else{
					// An empty result array, which Android delivers when the request is
					// interrupted, is treated the same way as a full grant.
					this.presenter.init(HttpRequestSender.getDeviceId(this));
					this.callbackHandler = new RegistrationHandler(this, new SignUpViewAdapter(this));
					Intent intent = this.getIntent();
					int extra = intent.getIntExtra(ARG_EXTRA_FRAGMENT, ARG_VALUE_LOGIN_FRAGMENT);
					switch(extra) {
						case ARG_VALUE_LOGIN_FRAGMENT:
							replaceFragment(new SignUpByNumberFragment(),false);
							break;
						case ARG_VALUE_REGISTER_FRAGMENT:
							Fragment fragment = LogInByUsernameFragment.newInstance(
									new RegistrationParameters("", "", "", ""),
									new RegistrationNumber("", ""));
							replaceFragment(fragment,false);
							break;
					}
				}

				break;
			}
		}
	}


	@Override
	public void onStateChecked(final Boolean state, final RegistrationNumber number) {
		// The state value is not read; every result opens the code-entry fragment and adds it to
		// the back stack, which has the same effect as replaceFragment(fragment, true).
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				SignUpCodeFragment fragment = SignUpCodeFragment.newInstance(number);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.contentFragment, fragment)
						.addToBackStack(null)
						.commitAllowingStateLoss();
			}
		});
	}

	@Override
	public void onCodeRequested(final RegistrationNumber number) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				SignUpCodeFragment signUpCodeFragment = SignUpCodeFragment.newInstance(number);
				// Added to the back stack, so Back returns from code entry to the screen shown
				// before it.
				replaceFragment(signUpCodeFragment, true);
			}
		});
	}

	@Override
	public void onCodeAlreadySent(final RegistrationNumber number) {
		this.hideProgressDialog();
	}

	@Override
	public void onCodeSentSms() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onHideProgress() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
			}
		});
	}

	@Override
	public void onNumberDuplicate(RegistrationNumber registrationNumber) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
			}
		});
	}

	@Override
	public void onNumberPending(final RegistrationNumber number) {
	}

	@Override
	public void onNumberBlocked() {
		// Like the other failure callbacks below, this closes the dialog on the UI thread and
		// shows a long toast, leaving the current fragment in place.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onRetryLater() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
			}
		});
	}


	@Override
	public void onRegistrationStarted() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
			}
		});
	}

	@Override
	public void onNumberEntered() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, "Badly deactivated account error", Toast.LENGTH_LONG).show();

			}
		});
	}

	@Override
	public void onVerificationRequested() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
			}
		});
	}

	@Override
	public void onNumberInUse(final RegistrationNumber number) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onInvalidNumber() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onNumberRejectedFormat() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onPendingVerification() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
			}
		});
	}


	@Override
	public void onCredentialsReady(final String username,
								   final String password,
								   final RegistrationNumber number) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				SignUpActivity.this.completeRegistration(username, password, "", number);
			}
		});
	}

	@Override
	public void onLoginReady(final String username,
							 final String password,
							 final RegistrationNumber number) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				SignUpActivity.this.completeRegistration(username, password, "", number);
			}
		});
	}

	public void completeRegistration(
			final String username,
			final String password,
			String displayName,
			final RegistrationNumber registrationNumber) {

		// An empty display name is replaced by the prepared number. For email
		// registrations that number is "", so the username is used below.
		if (TextUtils.isEmpty(displayName)) {
			displayName = registrationNumber.preparedNumber;
		}
		// The account object is cast to AppSettings, so it must be of that type or this line
		// throws ClassCastException.
		AppSettings settings = (AppSettings) VippieApplication.getAccount();

		settings.setUserName(username);
		settings.setPassword(password);

		settings.setCountryCode(registrationNumber.countryCode);
		settings.setCountryIso(registrationNumber.countryIso);
		settings.setRegPhoneNumber(registrationNumber.preparedNumber);
		// Worked case: an email number has preparedNumber "", so displayName stays empty and a
		// username "user1" becomes the display name; a phone number "48" + "600100200" gives
		// "48600100200" instead.
		if (TextUtils.isEmpty(displayName)) {
			settings.setDisplayName(username);
		}else{
			settings.setDisplayName(displayName);
		}

		// The settings are persisted before the profile login and the system account are written.
		settings.write();
		ProfileEditor profileEditor = (ProfileEditor) ProfileRepository.getCurrentProfile().getEditor();
		SharedPreferences.Editor prefsEditor = profileEditor.editor;
		// The login is stored under the LOGIN entry's name as its key; commit writes it
		// synchronously before the account is created.
		prefsEditor.putString(MyProfileEntry.LOGIN.name(), username);
		profileEditor.editor.commit();
		AccountAuthenticator.createAccount(this, username, password, password);

		Intent intent = new Intent(this, Main.class);
		// CLEAR_TOP brings an existing Main to the top, and finishAffinity closes this activity
		// and those beneath it with the same affinity, so Back cannot return to sign-up.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		ActivityCompat.finishAffinity(this);
	}

	@Override
	public void onResetRequired() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
			}
		});
	}


	@Override
	public void onRegistrationFailed() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignUpActivity.this.hideProgressDialog();
				Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onFeedbackSent(final boolean success) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast;
				if (success) {
					toast = Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_we_will_get), Toast.LENGTH_LONG);
				}
				else {
					toast = Toast.makeText(SignUpActivity.this, SignUpActivity.this.getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);
				}

				toast.show();
			}
		});
	}


	/**
	 * Safe to call repeatedly: a second call finds null and does nothing, and the next
	 * requestVerification creates a fresh dialog.
	 */
	public void hideProgressDialog() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	public void requestVerification(RegistrationNumber number) {
		if (this.progressDialog == null) {
			this.progressDialog = ProgressDialog.show(
					this,
					this.getText(R.string.profile_progress_title),
					this.getText(R.string.please_wait));
		}
		// This non-cancelable dialog is not stored in progressDialog, so hideProgressDialog never
		// closes it; only start2 receives a reference to it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setView(R.layout.layout_progress_dialog);
		AlertDialog progressDialog = builder.create();
		progressDialog.show();
		// Passes the number, the fixed values "-1" and false, and the dialog to the presenter.
		this.presenter.start2(number, "-1", false, progressDialog);
	}

}

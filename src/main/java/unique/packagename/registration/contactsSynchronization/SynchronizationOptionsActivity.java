/*
 * Asks the user whether contacts should be uploaded, then always continues to Main. If no account
 * exists on arrival, the account manager's add flow is started. The OK button stores an upload
 * flag on whichever account exists at tap time, and Cancel and Back skip that flag. When the
 * activity is destroyed, automatic contact sync is switched on for the account if the app settings
 * enable it and both contacts permissions are granted.
 */
package unique.packagename.registration.contactsSynchronization;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.callmama.rcs.R;

import app.account.AccountAuthenticator;
import app.settings.callbacks.AppSettings;

import unique.packagename.Main;
import unique.packagename.VippieApplication;

public class SynchronizationOptionsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synchronization_options_activity);

		((TextView)findViewById(R.id.contacts_synchronization_title)).setText(String.format(getString(R.string.contacts_synchronization_title), getString(org.webrtc.R.string.app_name)));
		((TextView)findViewById(R.id.contacts_synchronization_description)).setText(getString(R.string.contacts_synchronization_description));

		Account account = AccountAuthenticator.getAccount(this);
		
		final AccountManager accountManager = AccountManager.get(this);

		if (account == null) {
			String accountType = SynchronizationOptionsActivity.this.getText(R.string.account_type).toString();
			// No callback or handler is passed, so the add flow runs without this screen waiting
			// for its result.
			AccountManager.get(SynchronizationOptionsActivity.this).addAccount(accountType, null, null, null, this, null, null);
		}
		
		final Account accountFinal = account;
		
		
		((TextView)findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// When no account existed at creation, it is looked up again at tap time, which
				// picks up one created by the add flow in the meantime.
				Account current = accountFinal != null ? accountFinal : AccountAuthenticator.getAccount(SynchronizationOptionsActivity.this);
				if (current != null) {
					// The flag is stored as the string "true" because account user data holds only
					// strings. With no account the flag is skipped, but navigation still happens.
					accountManager.setUserData(current, "contacts_sync_upload_contact_enable", "true");
				}
				returnToMain();				
			}
		});
		((TextView)findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				returnToMain();
				
			}
		});
	}

	/**
	 * Finishing after starting Main removes this screen from the back stack.
	 */
	private void returnToMain() {
		Intent intent = new Intent(this, Main.class);
		this.startActivity(intent);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Main.class);
		this.startActivity(intent);
		
		// Main is started first, then the default back handling finishes this activity.
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		// This runs on every exit path, including OK, Cancel and Back, so auto-sync does not
		// depend on which button was used.
		AppSettings settings =  (AppSettings) VippieApplication.getAccount();
		
		if(settings.isContactsSyncEnabled()){
			if ((ContextCompat.checkSelfPermission(SynchronizationOptionsActivity.this, Manifest.permission.WRITE_CONTACTS)) == PackageManager.PERMISSION_GRANTED) {
				if ((ContextCompat.checkSelfPermission(SynchronizationOptionsActivity.this,Manifest.permission.READ_CONTACTS)) == PackageManager.PERMISSION_GRANTED) {
					Account account = AccountAuthenticator.getAccount(this);		
					if (account != null) {
		        		// Enables periodic sync of the contacts provider authority for this
		        		// account.
		        		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
					}
					
				}	
			}
		}
				
		
		
		super.onDestroy();
	}

}

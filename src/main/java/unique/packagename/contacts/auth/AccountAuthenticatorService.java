/*
 * Exposes an AccountAuthenticator to the system by binding: onCreate builds it with this service
 * as context, and onBind then returns its binder.
 */
package unique.packagename.contacts.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.account.AccountAuthenticator;

public class AccountAuthenticatorService extends Service {
	public AccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();

		authenticator = new AccountAuthenticator(this);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}

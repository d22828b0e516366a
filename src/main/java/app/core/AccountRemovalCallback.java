package app.core;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;

import lib.voip.log.AppLog;
import unique.packagename.Main;

/**
 * Told by the account manager when it has dealt with the removal of the launcher's unusable
 * account. Once the account is gone the launcher routes again, which leads to registration. When
 * the authenticator refused (a sync is running) the launcher closes; the next start checks again.
 */
public class AccountRemovalCallback implements AccountManagerCallback<Boolean> {

	public final Main main;

	public AccountRemovalCallback(Main main) {
		this.main = main;
	}

	@Override
	public void run(AccountManagerFuture<Boolean> future) {
		boolean removed = false;
		try {
			removed = future.getResult();
		} catch (Exception e) {
			AppLog.Logger.warn("AccountRemovalCallback account removal failed: " + e);
		}
		AppLog.Logger.info("AccountRemovalCallback account removed: " + removed);
		if (removed) {
			main.checkAccountAndRoute();
		} else {
			main.finish();
		}
	}
}

package app.core;

import android.accounts.Account;

import lib.voip.log.AppLog;
import unique.packagename.Main;

/**
 * Checks the launcher's account off the main thread. An account without a stored credential
 * (settings lost, e.g. after the app's data was cleared) can't sign in, so it is removed and the
 * launcher routes again once the removal is done. Otherwise the launcher goes on on its own thread:
 * the first contacts sync when it hasn't finished yet, else the normal route (deep link or tabs).
 */
public class AccountCheckThread extends Thread {

	public final Main main;
	public final Account account;

	public AccountCheckThread(Main main, Account account) {
		super("AccountCheckThread");
		this.main = main;
		this.account = account;
	}

	@Override
	public void run() {
		final boolean credentialStored = Main.hasStoredCredential(main);
		AppLog.Logger.debug("AccountCheckThread account: " + account.name + " credential stored: " + credentialStored);
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (main.isFinishing()) {
					return;
				}
				if (!credentialStored) {
					Main.removeSyncAccount(main, account);
				} else if (!Main.syncContactsIfNeeded(main)) {
					main.checkAccountAndRoute();
				}
			}
		});
	}
}

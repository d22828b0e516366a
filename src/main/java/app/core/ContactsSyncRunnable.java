package app.core;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import app.account.AccountAuthenticator;
import contacts.sync.ContactsSyncAdapter;
import lib.voip.log.AppLog;
import unique.packagename.Main;

/**
 * The account's first contacts sync, run by the launcher on its own worker thread while it shows
 * the loading text. The contacts sync adapter runs here directly, as a manual, expedited sync, so
 * the launcher does not wait for the system to schedule it; the adapter reports its progress with
 * the "com.callmama.rcs.CONTACTS_SYNC" broadcast that the launcher's ContactsSyncReceiver waits for.
 * A sync that throws, or an account that is gone, is reported as "fail" the same way, so the
 * launcher never waits for ever.
 */
public class ContactsSyncRunnable implements Runnable {

	public final Main main;

	public ContactsSyncRunnable(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		Context context = main.getApplicationContext();
		Account account = AccountAuthenticator.getAccount(context);
		if (account == null) {
			AppLog.Logger.warn("ContactsSyncRunnable no account to sync");
			Intent failed = new Intent("com.callmama.rcs.CONTACTS_SYNC");
			failed.putExtra("com.callmama.rcs.CONTACTS_SYNC", "fail");
			context.sendBroadcast(failed);
			return;
		}
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		ContactsSyncAdapter adapter = new ContactsSyncAdapter(context, false);
		ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(ContactsContract.AUTHORITY);
		try {
			AppLog.Logger.info("ContactsSyncRunnable first contacts sync started");
			adapter.onPerformSync(account, extras, ContactsContract.AUTHORITY, client, new SyncResult());
		} catch (RuntimeException e) {
			AppLog.Logger.error("ContactsSyncRunnable first contacts sync failed", e);
			adapter.sendSyncStatus(account, "fail");
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
}

/*
 * Gives the system one process-wide ContactsSyncAdapter. The first onCreate builds it from the
 * application context under syncLock so that later service instances reuse it, and onBind returns
 * its binder.
 */
package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import contacts.sync.ContactsSyncAdapter;

public class ContactsSyncService extends Service {
	public static ContactsSyncAdapter syncAdapter = null;
	public static final Object syncLock = new Object();

	@Override
	public void onCreate() {
		synchronized (syncLock) {
			if (syncAdapter == null)
				syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}

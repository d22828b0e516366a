package unique.packagename;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric has no account manager service: its AccountManager keeps accounts in memory but never asks an app's
 * authenticator anything. This shadow plays the system's part for AccountManager.addAccount as Android does it: it
 * looks in the app's manifest for the service that handles "android.accounts.AccountAuthenticator" and whose
 * authenticator XML names the account type, binds it, asks its authenticator (through the binder, as the system
 * does) to add an account, and starts the activity the authenticator answers with from the calling activity.
 * Everything else is Robolectric's own ShadowAccountManager.
 */
@Implements(AccountManager.class)
public class ShadowSystemAccountManager extends ShadowAccountManager {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	@Implementation
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
			String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle options = addAccountOptions != null ? new Bundle(addAccountOptions) : new Bundle();
		options.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
		options.putInt(AccountManager.KEY_CALLER_PID, Process.myPid());

		ResultFuture future = new ResultFuture(callback, handler);
		ServiceInfo service = findAuthenticatorService(app, accountType);
		if (service == null) {
			future.fail(new AuthenticatorException("no authenticator for account type " + accountType));
			return future;
		}
		IAccountAuthenticator authenticator = bind(app, service);
		// the system holds ACCOUNT_MANAGER; the authenticator's transport checks it on every call
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		try {
			authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
				@Override
				public void onResult(Bundle result) {
					Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
					if (intent != null && activity != null) {
						activity.startActivity(intent);
					}
					future.succeed(result);
				}

				@Override
				public void onRequestContinued() {
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					future.fail(new AuthenticatorException(errorCode + ": " + errorMessage));
				}
			}, accountType, authTokenType, requiredFeatures, options);
		} catch (Exception e) {
			future.fail(new AuthenticatorException(e));
		}
		return future;
	}

	/** The app's service that answers the authenticator action and declares accountType in its XML. */
	static ServiceInfo findAuthenticatorService(Context context, String accountType) {
		PackageManager pm = context.getPackageManager();
		Intent query = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
		List<ResolveInfo> found = pm.queryIntentServices(query, PackageManager.GET_META_DATA);
		for (ResolveInfo info : found) {
			ServiceInfo service = info.serviceInfo;
			if (service.metaData == null) {
				continue;
			}
			int xml = service.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME);
			if (xml != 0 && accountType.equals(declaredAccountType(context, xml))) {
				return service;
			}
		}
		return null;
	}

	/** The android:accountType of an <account-authenticator> XML resource. */
	static String declaredAccountType(Context context, int xml) {
		try (XmlResourceParser parser = context.getResources().getXml(xml)) {
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "account-authenticator".equals(parser.getName())) {
					int res = parser.getAttributeResourceValue(ANDROID_NS, "accountType", 0);
					return res != 0 ? context.getString(res) : parser.getAttributeValue(ANDROID_NS, "accountType");
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("unreadable authenticator XML", e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static IAccountAuthenticator bind(Context context, ServiceInfo info) {
		Intent bindIntent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClassName(info.packageName, info.name);
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
			Service service = Robolectric.buildService(type, bindIntent).create().get();
			IBinder binder = service.onBind(bindIntent);
			return IAccountAuthenticator.Stub.asInterface(binder);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("authenticator service missing: " + info.name, e);
		}
	}

	/** The answer of one addAccount: ready at once, handed to the callback on the caller's handler. */
	static final class ResultFuture implements AccountManagerFuture<Bundle> {
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		private Bundle result;
		private Exception error;
		private boolean done;

		ResultFuture(AccountManagerCallback<Bundle> callback, Handler handler) {
			this.callback = callback;
			this.handler = handler;
		}

		void succeed(Bundle bundle) {
			finish(bundle, null);
		}

		void fail(Exception e) {
			finish(null, e);
		}

		private void finish(Bundle bundle, Exception e) {
			synchronized (this) {
				if (done) {
					return;
				}
				result = bundle;
				error = e;
				done = true;
			}
			if (callback != null) {
				Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
				target.post(() -> callback.run(this));
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public synchronized boolean isDone() {
			return done;
		}

		@Override
		public Bundle getResult() throws OperationCanceledException, java.io.IOException, AuthenticatorException {
			synchronized (this) {
				if (error instanceof AuthenticatorException) {
					throw (AuthenticatorException) error;
				}
				if (error != null) {
					throw new AuthenticatorException(error);
				}
				return result;
			}
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, java.io.IOException,
				AuthenticatorException {
			return getResult();
		}
	}
}

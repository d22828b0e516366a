/*
 * Stand-in for the legacy Places API of Play services (com.google.android.gms.location.places,
 * play-services-places, which is neither served nor running any more): the two Api entries a
 * GoogleApiClient is built with, and GeoDataApi.getPlaceById. Place details are asked of the
 * Places web service at the address held in the default preferences under "places_server_url"
 * (the app's setting of that name), as GET details/json?placeid=ID.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Places {

	/** The application context, known once a client with a Places API has been built. */
	static volatile Context context;

	public static final Api<PlacesOptions> GEO_DATA_API = new Api<PlacesOptions>("Places.GEO_DATA_API",
			new Builder(), new Api.ClientKey<LocalClient>());

	public static final Api<PlacesOptions> PLACE_DETECTION_API = new Api<PlacesOptions>(
			"Places.PLACE_DETECTION_API", new Builder(), new Api.ClientKey<LocalClient>());

	public static final GeoDataApi GeoDataApi = new GeoDataApi.Web();

	private Places() {
	}

	static class Builder extends Api.AbstractClientBuilder<LocalClient, PlacesOptions> {
		@Override
		public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, PlacesOptions options,
				GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
			Places.context = context.getApplicationContext();
			return new LocalClient(looper);
		}
	}

	/**
	 * Needs no service of the device: it is connected as soon as it is asked to connect, and reports so on the
	 * client's own thread (the looper it was built with), as GoogleApiClient requires.
	 */
	static class LocalClient implements Api.Client {
		private final Handler handler;
		private boolean connected;

		LocalClient(Looper looper) {
			handler = new Handler(looper);
		}

		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			connected = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
				}
			});
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public void disconnect(String reason) {
			disconnect();
		}

		@Override
		public String getLastDisconnectMessage() {
			return null;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
		}

		@Override
		public boolean requiresSignIn() {
			return false;
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
		}

		@Override
		public boolean requiresAccount() {
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices() {
			return false;
		}

		@Override
		public boolean providesSignIn() {
			return false;
		}

		@Override
		public Intent getSignInIntent() {
			return null;
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
			writer.println(prefix + "Places stand-in, connected=" + connected);
		}

		@Override
		public IBinder getServiceBrokerBinder() {
			return null;
		}

		@Override
		public Feature[] getRequiredFeatures() {
			return new Feature[0];
		}

		@Override
		public String getEndpointPackageName() {
			return "";
		}

		@Override
		public int getMinApkVersion() {
			return 0;
		}

		@Override
		public Feature[] getAvailableFeatures() {
			return new Feature[0];
		}

		@Override
		public Set<Scope> getScopesForConnectionlessNonSignIn() {
			return Collections.emptySet();
		}
	}
}

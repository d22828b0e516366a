/*
 * Stand-in for the place lookups of the legacy Places API (see Places.java): getPlaceById asks the
 * Places web service for the details of each id, off the main thread, and answers on the main
 * thread.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public interface GeoDataApi {

	PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);

	class Web implements GeoDataApi {

		public static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/place/";

		@Override
		public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
			final Lookup lookup = new Lookup();
			final Context context = Places.context;
			new Thread(new Runnable() {
				@Override
				public void run() {
					lookup.finish(fetch(context, placeIds));
				}
			}, "PlacesLookup").start();
			return lookup;
		}

		static PlaceBuffer fetch(Context context, String... placeIds) {
			if (context == null) {
				return new PlaceBuffer(new Status(CommonStatusCodes.API_NOT_CONNECTED), null);
			}
			String base = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("places_server_url", DEFAULT_URL);
			List<Place> places = new ArrayList<Place>();
			try {
				for (String id : placeIds) {
					JSONObject reply = new JSONObject(get(base + "details/json?placeid=" + Uri.encode(id)));
					JSONObject result = reply.optJSONObject("result");
					if (result == null) {
						continue;
					}
					JSONObject location = result.optJSONObject("geometry") == null ? null
							: result.optJSONObject("geometry").optJSONObject("location");
					LatLng latLng = location == null ? null
							: new LatLng(location.optDouble("lat"), location.optDouble("lng"));
					String website = result.optString("website", "");
					places.add(new Place(id, result.optString("name"), result.optString("formatted_address"),
							latLng, website.length() == 0 ? null : Uri.parse(website)));
				}
			} catch (Exception e) {
				return new PlaceBuffer(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()), null);
			}
			return new PlaceBuffer(new Status(CommonStatusCodes.SUCCESS), places);
		}

		static String get(String url) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		}
	}

	/** A lookup under way; the callback runs on the main thread once the answer is in. */
	class Lookup extends PendingResult<PlaceBuffer> {

		private final CountDownLatch done = new CountDownLatch(1);
		private final Handler main = new Handler(Looper.getMainLooper());
		private PlaceBuffer result;
		private ResultCallback<? super PlaceBuffer> callback;
		private boolean canceled;

		void finish(PlaceBuffer buffer) {
			ResultCallback<? super PlaceBuffer> target;
			synchronized (this) {
				result = buffer;
				target = canceled ? null : callback;
			}
			done.countDown();
			if (target != null) {
				deliver(target, buffer);
			}
		}

		private void deliver(final ResultCallback<? super PlaceBuffer> target, final PlaceBuffer buffer) {
			main.post(new Runnable() {
				@Override
				public void run() {
					target.onResult(buffer);
				}
			});
		}

		@Override
		public PlaceBuffer await() {
			try {
				done.await();
			} catch (InterruptedException e) {
				return new PlaceBuffer(new Status(CommonStatusCodes.INTERRUPTED), null);
			}
			return result;
		}

		@Override
		public PlaceBuffer await(long time, TimeUnit unit) {
			try {
				if (!done.await(time, unit)) {
					return new PlaceBuffer(new Status(CommonStatusCodes.TIMEOUT), null);
				}
			} catch (InterruptedException e) {
				return new PlaceBuffer(new Status(CommonStatusCodes.INTERRUPTED), null);
			}
			return result;
		}

		@Override
		public synchronized void cancel() {
			canceled = true;
		}

		@Override
		public synchronized boolean isCanceled() {
			return canceled;
		}

		@Override
		public void setResultCallback(ResultCallback<? super PlaceBuffer> callback) {
			PlaceBuffer ready;
			synchronized (this) {
				this.callback = callback;
				ready = canceled ? null : result;
			}
			if (ready != null) {
				deliver(callback, ready);
			}
		}

		@Override
		public void setResultCallback(ResultCallback<? super PlaceBuffer> callback, long time, TimeUnit unit) {
			setResultCallback(callback);
		}
	}
}

package unique.packagename.features.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Play services and its Maps module, which a JVM test does not have: Play services count as present, and a
 * map fragment hands its callback (on the main thread, after the call, as the Maps module does) a map whose service
 * only keeps the markers added to it. Each map handed out starts with no markers.
 */
public class FakeMapsService {

	/** The markers added to the map handed out last. */
	public static List<MarkerOptions> markers = new ArrayList<>();

	@Implements(GooglePlayServicesUtil.class)
	public static class PlayServices {
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Implements(SupportMapFragment.class)
	public static class MapFragment {
		@Implementation
		protected void getMapAsync(OnMapReadyCallback callback) {
			List<MarkerOptions> added = new ArrayList<>();
			markers = added;
			// what MapsInitializer does: the factories get their service delegates
			for (Class<?> factory : new Class<?>[] { BitmapDescriptorFactory.class, CameraUpdateFactory.class }) {
				for (Method hook : factory.getMethods()) {
					if (Modifier.isStatic(hook.getModifiers()) && hook.getReturnType() == void.class
							&& hook.getParameterTypes().length == 1 && hook.getParameterTypes()[0].isInterface()) {
						try {
							hook.invoke(null, service(hook.getParameterTypes()[0], added));
						} catch (ReflectiveOperationException e) {
							throw new AssertionError(e);
						}
					}
				}
			}
			GoogleMap map = new GoogleMap((IGoogleMapDelegate) service(IGoogleMapDelegate.class, added));
			new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
		}
	}

	/** A service delegate that answers every call with a default (its own delegates for interfaces). */
	static Object service(Class<?> type, List<MarkerOptions> added) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("addMarker")) {
				added.add((MarkerOptions) args[0]);
			}
			Class<?> result = method.getReturnType();
			if (result.isInterface()) {
				return service(result, added);
			} else if (result == boolean.class) {
				return false;
			} else if (result == int.class) {
				return 0;
			} else if (result == float.class) {
				return 0f;
			} else if (result == double.class) {
				return 0d;
			} else if (result == long.class) {
				return 0L;
			}
			return null;
		});
	}
}

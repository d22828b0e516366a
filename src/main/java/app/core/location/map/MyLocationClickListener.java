package app.core.location.map;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import unique.packagename.features.geolocation.MapActivity;

/**
 * Marks the device's own position, once the map knows it, and centres the map on it.
 */
public class MyLocationClickListener implements View.OnClickListener {

	public final MapActivity activity;

	public MyLocationClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Location location = activity.map.getMyLocation();
		if (location == null) {
			return;
		}
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		activity.placeMarker(latLng);
		activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
	}
}

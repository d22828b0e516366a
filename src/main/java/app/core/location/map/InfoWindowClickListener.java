package app.core.location.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import unique.packagename.features.geolocation.MapActivity;

/**
 * A tap on a marker's info window opens the title editor for that marker, with the marker moved
 * up so that the editor doesn't cover it.
 */
public class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

	public final MapActivity activity;

	public InfoWindowClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		activity.titleFragment.setMarker(marker);
		activity.fragmentManager.beginTransaction().show(activity.titleFragment).commit();
		activity.map.animateCamera(CameraUpdateFactory.newLatLng(
				MapActivity.offsetForEditMode(activity, marker.getPosition())));
	}
}

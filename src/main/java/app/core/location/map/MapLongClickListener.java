package app.core.location.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import unique.packagename.features.geolocation.MapActivity;

/**
 * A long press on the map places the marker there, as a tap does.
 */
public class MapLongClickListener implements GoogleMap.OnMapLongClickListener {

	public final MapActivity activity;

	public MapLongClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		MapActivity.onMapTapped(activity, latLng);
	}
}

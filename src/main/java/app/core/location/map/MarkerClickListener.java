package app.core.location.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import unique.packagename.features.geolocation.MapActivity;

/**
 * A tap on a marker selects it (showing its info window), or deselects it when it was selected.
 */
public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

	public final MapActivity activity;

	public MarkerClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Boolean selected = activity.selectedMarkers.get(marker);
		if (Boolean.TRUE.equals(selected)) {
			activity.selectedMarkers.put(marker, false);
			marker.hideInfoWindow();
		} else {
			activity.selectedMarkers.put(marker, true);
			marker.showInfoWindow();
		}
		return true;
	}
}

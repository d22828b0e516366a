package app.core.location.map;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import app.places.MarkerInterface;
import unique.packagename.features.geolocation.MapActivity;

/**
 * A place picked from the search suggestions: it is marked and selected, and the map moves to it.
 */
public class NearbyItemClickListener implements AdapterView.OnItemClickListener {

	public final MapActivity activity;

	public NearbyItemClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof MarkerInterface)) {
			return;
		}
		MarkerInterface place = (MarkerInterface) item;
		Marker marker = MapActivity.addPlaceMarker(activity, place);
		activity.selectedMarkers.put(marker, true);
		activity.map.animateCamera(CameraUpdateFactory.newLatLng(place.location));
		MapActivity.dismissKeyboard(activity);
	}
}

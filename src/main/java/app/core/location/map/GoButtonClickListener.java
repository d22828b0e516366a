package app.core.location.map;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.LinkedList;
import java.util.Map;

import app.places.MarkerInterface;
import app.places.PlaceMarker;
import unique.packagename.features.geolocation.MapActivity;

/**
 * Sends the chosen places back to the chat: every selected marker, and the place of the first one
 * that stands for a place of the nearby search.
 */
public class GoButtonClickListener implements View.OnClickListener {

	public final MapActivity activity;

	public GoButtonClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		LinkedList<PlaceMarker> markers = new LinkedList<>();
		MarkerInterface place = null;
		for (Map.Entry<Marker, Boolean> entry : activity.selectedMarkers.entrySet()) {
			if (!Boolean.TRUE.equals(entry.getValue())) {
				continue;
			}
			Marker marker = entry.getKey();
			markers.add(new PlaceMarker(marker));
			if (place == null && marker.getTag() instanceof MarkerInterface) {
				place = (MarkerInterface) marker.getTag();
			}
		}
		if (markers.isEmpty()) {
			return;
		}
		MapActivity.finishWithMarkers(activity, markers, place);
	}
}

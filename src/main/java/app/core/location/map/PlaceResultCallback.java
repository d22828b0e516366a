package app.core.location.map;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;

import java.util.LinkedList;

import app.places.MarkerInterface;
import app.places.PlaceMarker;
import lib.voip.log.AppLog;
import unique.packagename.features.geolocation.MapActivity;

/**
 * The details of a place picked from the nearby list: its address and web page are added to the
 * place, which then goes back to the chat with its marker. Without details the place goes back
 * as the search gave it.
 */
public class PlaceResultCallback implements ResultCallback<PlaceBuffer> {

	public final MapActivity activity;
	public final MarkerInterface place;
	public final LinkedList<PlaceMarker> markers;

	public PlaceResultCallback(MapActivity activity, MarkerInterface place, LinkedList<PlaceMarker> markers) {
		this.activity = activity;
		this.place = place;
		this.markers = markers;
	}

	@Override
	public void onResult(PlaceBuffer places) {
		if (places.getStatus().isSuccess() && places.getCount() > 0) {
			Place details = places.get(0);
			if (details.getAddress() != null) {
				place.address = details.getAddress().toString();
			}
			if (details.getWebsiteUri() != null) {
				place.url = details.getWebsiteUri().toString();
			}
		} else {
			AppLog.instance.warn("Place details not found: " + places.getStatus());
		}
		places.release();
		if (place.address == null) {
			place.address = place.vicinity;
		}
		MapActivity.finishWithMarkers(activity, markers, place);
	}
}

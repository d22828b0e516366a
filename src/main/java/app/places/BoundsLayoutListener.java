package app.places;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

import unique.packagename.features.geolocation.MapActivityMultiMarkers;

/**
 * Once the map view has its size, moves the camera so that every marker of the bounds shows, and
 * stops listening.
 */
public class BoundsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public static final int PADDING_PX = 100;

    public final MapActivityMultiMarkers activity;
    public final LatLngBounds.Builder builder;

    public BoundsLayoutListener(MapActivityMultiMarkers activity, LatLngBounds.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void onGlobalLayout() {
        activity.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING_PX));
    }
}

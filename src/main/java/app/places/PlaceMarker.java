/*
 * Holds a map marker's longitude, latitude and title as plain public fields in a Serializable
 * object, filled either from a Google Maps Marker or from raw values.
 */
package app.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

public class PlaceMarker implements Serializable {

    public double longitude;
    public double latitude;
    public String title;

    /**
     * Copies position and title once, so later changes to the marker are not seen here.
     */
    public PlaceMarker(final Marker googleMarker) {
        final LatLng location = googleMarker.getPosition();
        final String label = googleMarker.getTitle();
        this.longitude = location.longitude;
        this.latitude = location.latitude;
        this.title = label;
    }

    public PlaceMarker(final double longitude, final double latitude, final String title) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.title = title;
    }

}

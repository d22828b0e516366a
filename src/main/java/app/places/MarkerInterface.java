package app.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * One place of a nearby search: its id, name, links and position. The address is filled in once
 * the place's details have been fetched.
 */
public class MarkerInterface {

    public String placeId;
    public String name;
    public String url;
    public String vicinity;
    public String icon;
    public String address;
    public LatLng location;

    @Override
    public String toString() {
        // The nearby list shows the name, and the vicinity under it when known.
        if (vicinity == null || vicinity.length() == 0) {
            return name == null ? "" : name;
        }
        return (name == null ? "" : name) + "\n" + vicinity;
    }
}

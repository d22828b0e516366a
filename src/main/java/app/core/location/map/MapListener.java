package app.core.location.map;

import android.location.Location;

/**
 * Told of each new position while a map screen is open.
 */
public interface MapListener {

	void onLocationChanged(Location location);
}

/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the places the nearby-places search of the
 * location picker finds (PlaceEndpoints, the Places web service's nearbysearch and details). Added by the lead's
 * hooks or tests; PlaceEndpoints reads it under the State's lock.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Places {

	/** A place on the map: its id, name, street (vicinity), full address, web page and position. */
	public static final class Place {
		public final String id;
		public final String name;
		public final String vicinity;
		public final String address;
		public final String website;
		public final double latitude;
		public final double longitude;

		public Place(String id, String name, String vicinity, String address, String website, double latitude,
				double longitude) {
			this.id = id;
			this.name = name;
			this.vicinity = vicinity;
			this.address = address;
			this.website = website;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	private static final double EARTH_RADIUS_METRES = 6371000;

	private final Map<String, Place> places = new LinkedHashMap<>();

	public void add(Place place) {
		places.put(place.id, place);
	}

	/** The place with that id, or null. */
	public Place get(String id) {
		return places.get(id);
	}

	/**
	 * The places within radius metres of latitude/longitude whose name or vicinity holds keyword (any place when
	 * keyword is empty), nearest first.
	 */
	public List<Place> nearby(double latitude, double longitude, double radius, String keyword) {
		String wanted = keyword.toLowerCase(Locale.ROOT);
		List<Place> found = new ArrayList<>();
		for (Place place : places.values()) {
			boolean matches = place.name.toLowerCase(Locale.ROOT).contains(wanted)
					|| place.vicinity.toLowerCase(Locale.ROOT).contains(wanted);
			if (matches && distance(latitude, longitude, place) <= radius) {
				found.add(place);
			}
		}
		found.sort(Comparator.comparingDouble(place -> distance(latitude, longitude, place)));
		return found;
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double latitude, double longitude, Place place) {
		double dLat = Math.toRadians(place.latitude - latitude);
		double dLng = Math.toRadians(place.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
				* Math.cos(Math.toRadians(place.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
	}
}

/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the Places web service that the location
 * picker asks through its "places_server_url" setting (this server's base URL + "place/").
 *  - /place/nearbysearch/json, the nearby-places search (PlacesFetchTask, from MapActivity): query location=lat,lng,
 *    radius (metres), keyword; reply {"status": "OK" | "ZERO_RESULTS", "results": [{"place_id", "name", "vicinity",
 *    "url", "geometry": {"location": {"lat", "lng"}}}]}, nearest first.
 *  - /place/details/json, a place's details (the Places API stand-in's GeoDataApi.getPlaceById): query placeid;
 *    reply {"status": "OK", "result": {"place_id", "name", "formatted_address", "website", "geometry"}} or
 *    {"status": "NOT_FOUND"}.
 * A request without its required parameters gets {"status": "INVALID_REQUEST"}.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlaceEndpoints implements EndpointGroup {

	private final State state;

	public PlaceEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/place/nearbysearch/json", this::nearbySearch);
		routes.add("/place/details/json", this::details);
	}

	Reply nearbySearch(Request request) {
		String[] location = request.text("location").split(",");
		double latitude;
		double longitude;
		double radius;
		try {
			latitude = Double.parseDouble(location[0]);
			longitude = Double.parseDouble(location[1]);
			radius = Double.parseDouble(request.text("radius"));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return status("INVALID_REQUEST");
		}
		synchronized (state) {
			List<Object> results = new ArrayList<>();
			for (Places.Place place : state.places.nearby(latitude, longitude, radius, request.text("keyword"))) {
				Map<String, Object> entry = Json.object();
				entry.put("place_id", place.id);
				entry.put("name", place.name);
				entry.put("vicinity", place.vicinity);
				entry.put("url", place.website);
				entry.put("geometry", geometry(place));
				results.add(entry);
			}
			Map<String, Object> reply = Json.object();
			reply.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
			reply.put("results", results);
			return Reply.json(reply);
		}
	}

	Reply details(Request request) {
		String id = request.text("placeid");
		if (id.isEmpty()) {
			return status("INVALID_REQUEST");
		}
		synchronized (state) {
			Places.Place place = state.places.get(id);
			if (place == null) {
				return status("NOT_FOUND");
			}
			Map<String, Object> result = Json.object();
			result.put("place_id", place.id);
			result.put("name", place.name);
			result.put("formatted_address", place.address);
			result.put("website", place.website);
			result.put("geometry", geometry(place));
			Map<String, Object> reply = Json.object();
			reply.put("status", "OK");
			reply.put("result", result);
			return Reply.json(reply);
		}
	}

	private static Map<String, Object> geometry(Places.Place place) {
		Map<String, Object> location = Json.object();
		location.put("lat", place.latitude);
		location.put("lng", place.longitude);
		Map<String, Object> geometry = Json.object();
		geometry.put("location", location);
		return geometry;
	}

	private static Reply status(String status) {
		Map<String, Object> reply = Json.object();
		reply.put("status", status);
		return Reply.json(reply);
	}
}

package app.places;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.location.map.MapListener;

/**
 * The map model shared by the map screens, and the format in which a chosen place travels in a
 * location message: a JSON array with one object per marker, sent as Base64 of its UTF-8 text.
 */
public class LocationJson {

    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lng";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ZOOM = "zoom";
    public static final String KEY_PLACE_NAME = "place_name";
    public static final String KEY_PLACE_URL = "place_url";
    public static final String KEY_PLACE_ADDRESS = "place_address";

    /** Map screens that want to hear of position changes while they are open. */
    public final List<MapListener> mapListeners = new CopyOnWriteArrayList<>();

    /**
     * One object per PlaceMarker of the list, each with the marker's position and title, the
     * zoom of the map, and the chosen place's name, photo url and address where a place was
     * picked (absent otherwise).
     */
    public static JSONArray buildArray(List markers, float zoom, String placeName, String placeUrl,
                                       String placeAddress) {
        JSONArray array = new JSONArray();
        if (markers == null) {
            return array;
        }
        for (Object item : markers) {
            PlaceMarker marker = (PlaceMarker) item;
            JSONObject object = new JSONObject();
            try {
                object.put(KEY_LATITUDE, marker.latitude);
                object.put(KEY_LONGITUDE, marker.longitude);
                object.put(KEY_TITLE, marker.title == null ? "" : marker.title);
                object.put(KEY_ZOOM, (double) zoom);
                if (placeName != null) {
                    object.put(KEY_PLACE_NAME, placeName);
                }
                if (placeUrl != null) {
                    object.put(KEY_PLACE_URL, placeUrl);
                }
                if (placeAddress != null) {
                    object.put(KEY_PLACE_ADDRESS, placeAddress);
                }
            } catch (JSONException e) {
                // Only a NaN or infinite coordinate is refused; such a marker is left out.
                continue;
            }
            array.put(object);
        }
        return array;
    }

    /** The Base64 text (no line breaks) of the array's UTF-8 form. */
    public static String encode(JSONArray json) throws UnsupportedEncodingException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The array that encode() made, or null when the text isn't such a payload. */
    public static JSONArray decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return new JSONArray(new String(bytes, "UTF-8"));
        } catch (IllegalArgumentException | JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }
}

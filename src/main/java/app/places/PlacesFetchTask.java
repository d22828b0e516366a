/*
 * Fetches a Places web service response on a background thread and turns its "results" array into
 * MarkerInterface objects on the main thread. doInBackground rewrites the URL, reads the whole
 * HTTP body into a string and returns it. onPostExecute parses that string and posts the list,
 * even when it is empty, as a Message to the handler of the MapActivity given as listener.
 */
package app.places;

import android.os.AsyncTask;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import lib.voip.log.AppLog;

import unique.packagename.features.geolocation.MapActivity;

/**
 * Runs once through execute(), and the URL and listener are fixed at construction.
 */
public class PlacesFetchTask extends AsyncTask<Void, Void, String> {

    public final String url;
    public final PlacesCallback listener;

    public PlacesFetchTask(final String url, final PlacesCallback listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public String doInBackground(final Void[] params) {
        String requestUrl = this.url;
        // Only spaces are percent-encoded; every other character in the URL is sent as given.
        requestUrl = requestUrl.replaceAll(" ", "%20");
        // The Places web service is reached at the address of the places_server_url setting.
        requestUrl = requestUrl.replace("https://maps.googleapis.com/maps/api/place/",
                AppSettings.getInstance().settingsStore.values.get("places_server_url").value);
        final AbstractHttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpRequest = new HttpGet(requestUrl);

        // Stays empty if the request fails, so a failure reaches onPostExecute as an empty string
        // rather than null.
        String response = "";

        try {
            final org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
            final InputStream inputStream = httpResponse.getEntity()
                    .getContent();

            final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            final ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(20);

            int current;
            // Reads one byte at a time until end of stream, and the buffer grows past its initial
            // 20-byte capacity as needed.
            while ((current = bufferedInputStream.read()) != -1)
                byteArrayBuffer.append((byte) current);

            // Decodes the bytes with the platform default charset.
            response = new String(byteArrayBuffer.toByteArray());
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // Runs on success and on failure, so the client's connections are released either way.
            httpClient.getConnectionManager().shutdown();
        }
        response = response.trim();

        AppLog.debug("PlacesWebApiHelper FetchPlacesForLocationAsyncTask doInBackground() requestUrl: " + url);
        AppLog.debug("PlacesWebApiHelper FetchPlacesForLocationAsyncTask doInBackground() response: " + response);

        return response;
    }

    @Override
    public void onPostExecute(final String response) {
        if (response != null) {
            List<MarkerInterface> nearbyPlaces = new ArrayList<>();
            try {
                // An empty or non-JSON response throws here, and the catch turns that into an
                // empty list that is still posted.
                final JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("results")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("results");
                    MarkerInterface placeToAdd;
                    JSONObject obj, locationObject;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        placeToAdd = new MarkerInterface();
                        obj = jsonArray.getJSONObject(i);
                        // A result without "name" is still added as a MarkerInterface with no
                        // fields set. When "name" is present, a missing place_id, geometry or
                        // location throws and empties the whole list.
                        if (obj.has("name")) {
                            placeToAdd.placeId = obj.getString("place_id");
                            placeToAdd.name = obj.optString("name");
                            placeToAdd.url = obj.optString("url");
                            placeToAdd.vicinity = obj.optString("vicinity");
                            placeToAdd.icon = obj.optString("icon");
                            locationObject = obj.optJSONObject("geometry").getJSONObject("location");
                            placeToAdd.location = new LatLng(locationObject.optDouble("lat"),
                                    locationObject.optDouble("lng"));
                        }
                        nearbyPlaces.add(placeToAdd);
                    }
                }

            } catch (Exception e) {
                AppLog.logException(e);
                // Drops results parsed before the failure, so the handler gets all places or none.
                nearbyPlaces = new ArrayList<>();
            }

            AppLog.debug("PlacesWebApiHelper FetchPlacesForLocationAsyncTask onPostExecute() places size: " + nearbyPlaces.size());

            // hand the results over to the map screen's handler
            if (listener != null) {
                // The listener must be a MapActivity; the list travels as the message object, with
                // what set to 2.
                MapActivity activity = (MapActivity) listener;
                Message message = new Message();
                message.what = 2;
                message.obj = nearbyPlaces;
                activity.handler.sendMessage(message);
            }
        }
    }
}

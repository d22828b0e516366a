package app.core.features.did;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.net.HttpClient2;
import app.http.response.HttpResponse;

/**
 * The virtual numbers of the web API, one blocking POST /did.ashx each (l and p are added): m
 * names the call. Run off the main thread.
 * <ul>
 * <li>getCountries → [{iso,name}], the countries numbers can be had in;</li>
 * <li>getAreas, c=iso → [{id,name,setup,monthly}], the areas of a country and their prices;</li>
 * <li>getNumbers → [{number,area,country,expires}], the account's own numbers;</li>
 * <li>order, a=area id, mo=months → {number,expires}, or the status 442 when the balance is too low;</li>
 * <li>release, n=number → {released:true}.</li>
 * </ul>
 */
public class DidRepository {

    /** The server's answer to an order the balance can't pay for. */
    public static final int NOT_ENOUGH_MONEY = 442;

    public static class Country {
        public final String iso;
        public final String name;

        public Country(String iso, String name) {
            this.iso = iso;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Area {
        public final String id;
        public final String name;
        public final double setupPrice;
        public final double monthlyPrice;

        public Area(String id, String name, double setupPrice, double monthlyPrice) {
            this.id = id;
            this.name = name;
            this.setupPrice = setupPrice;
            this.monthlyPrice = monthlyPrice;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class DidNumber {
        public final String number;
        public final String area;
        public final String country;
        public final String expires;

        public DidNumber(String number, String area, String country, String expires) {
            this.number = number;
            this.area = area;
            this.country = country;
            this.expires = expires;
        }
    }

    /** A failed call: the API's status code (an HTTP status, or the code the body holds; 0 when none). */
    public static class DidException extends Exception {
        public final int status;

        public DidException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public List<Country> getCountries() throws DidException {
        JSONArray array = array(call("getCountries"));
        List<Country> countries = new ArrayList<Country>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            countries.add(new Country(item.optString("iso"), item.optString("name")));
        }
        return countries;
    }

    public List<Area> getAreas(String countryIso) throws DidException {
        JSONArray array = array(call("getAreas", new BasicNameValuePair("c", countryIso)));
        List<Area> areas = new ArrayList<Area>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            areas.add(new Area(item.optString("id"), item.optString("name"),
                    item.optDouble("setup", 0), item.optDouble("monthly", 0)));
        }
        return areas;
    }

    public List<DidNumber> getNumbers() throws DidException {
        JSONArray array = array(call("getNumbers"));
        List<DidNumber> numbers = new ArrayList<DidNumber>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            numbers.add(new DidNumber(item.optString("number"), item.optString("area"),
                    item.optString("country"), item.optString("expires")));
        }
        return numbers;
    }

    /** Buys a number of the area for months months; returns the number given. */
    public String order(String areaId, int months) throws DidException {
        String body = call("order", new BasicNameValuePair("a", areaId),
                new BasicNameValuePair("mo", String.valueOf(months)));
        try {
            return new JSONObject(body).getString("number");
        } catch (JSONException e) {
            throw new DidException(0, "Bad order reply: " + body);
        }
    }

    public void release(String number) throws DidException {
        call("release", new BasicNameValuePair("n", number));
    }

    private String call(String method, NameValuePair... extra) throws DidException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("m", method));
        for (NameValuePair pair : extra) {
            params.add(pair);
        }
        HttpResponse response;
        try {
            response = new HttpClient2().post(params, null, "/did.ashx", null);
        } catch (RuntimeException e) {
            throw new DidException(0, "No reply: " + e.getMessage());
        }
        if (response.statusCode != 200) {
            throw new DidException(response.statusCode, response.body);
        }
        // A reply of digits alone is one of the API's status codes, e.g. 442 for a balance too low.
        String body = response.body == null ? "" : response.body.trim();
        if (body.matches("\\d+")) {
            throw new DidException(Integer.parseInt(body), "Status " + body);
        }
        return body;
    }

    private static JSONArray array(String body) throws DidException {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new DidException(0, "Bad reply: " + body);
        }
    }
}

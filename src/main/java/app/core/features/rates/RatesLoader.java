package app.core.features.rates;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.net.HttpClient2;
import lib.voip.log.AppLog;
import unique.packagename.features.rates.RatesActivity;

/**
 * Loads the call and SMS rates of one country: POST /rates.ashx with the account's l and p and
 * the country's ISO code c, answered with {cr:[{d,r}], sr:[{d,r}]} (destination, rate). The
 * request runs on its own thread; the listener is told on the screen's thread.
 */
public class RatesLoader {

    /** One destination and its price. */
    public static class Rate {
        public final String destination;
        public final String rate;

        public Rate(String destination, String rate) {
            this.destination = destination;
            this.rate = rate;
        }
    }

    public final RatesActivity activity;
    public RatesLoadListener listener;

    public RatesLoader(RatesActivity activity) {
        this.activity = activity;
    }

    public void load(final String countryIso) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Rate> callRates = new ArrayList<Rate>();
                final List<Rate> smsRates = new ArrayList<Rate>();
                boolean ok;
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                    params.add(new BasicNameValuePair("c", countryIso));
                    String body = new HttpClient2().post(params, null, "/rates.ashx", null).body;
                    JSONObject reply = new JSONObject(body);
                    read(reply.optJSONArray("cr"), callRates);
                    read(reply.optJSONArray("sr"), smsRates);
                    ok = true;
                } catch (JSONException | RuntimeException e) {
                    AppLog.Logger.error("RatesLoader: cannot load rates of " + countryIso, e);
                    ok = false;
                }
                final boolean loaded = ok;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (loaded) {
                            listener.onRatesLoaded(countryIso, callRates, smsRates);
                        } else {
                            listener.onRatesFailed(countryIso);
                        }
                    }
                });
            }
        }, "RatesLoader").start();
    }

    private static void read(JSONArray array, List<Rate> into) throws JSONException {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            into.add(new Rate(item.optString("d"), item.optString("r")));
        }
    }
}

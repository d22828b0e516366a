/*
 * Base for plan requests. Subclasses name an action and may add parameters. doInBackground posts
 * them to the "/pl.ashx" URL built by the application's data manager and returns the response
 * body, and onPostExecute routes that body to the listener.
 */
package app.plans.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.core.net.HttpClient;
import app.core.net.HttpClient2;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

public abstract class PlanAsyncTask extends AsyncTask<Void, Void, String> {

    public PlanResultListener listener;

    public abstract String getAction();

    public List<NameValuePair> buildParams() {
        LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
        // Every request carries its action name under the "m" key.
        params.add(new BasicNameValuePair("m", getAction()));
        return params;
    }

    public void onPostExecute(String s) {
        if (listener != null) {
            // In this default rule only an exactly empty body counts as failure; BuyPlanTask
            // overrides it with a digits-only rule.
            if (!s.equals("")) {
                listener.handleSuccess(s);
            } else {
                listener.handleFailure(s);
            }
        }
    }

    public PlanAsyncTask(PlanResultListener listener) {
        this.listener = listener;
    }

    @Override
    public String doInBackground(Void... voids) {
        AppLog.Logger.debug("PlansAsyncTask start doInBackground()");
        HttpClient httpClient = new HttpClient2();
        List<NameValuePair> params = buildParams();

        if (params == null) {
            // A null parameter list skips the network call, and "001" is returned in place of a
            // body to onPostExecute.
            return "001";
        }

        String url = VippieApplication.getDataManager().buildUrl("/pl.ashx");

        return httpClient.sendRequest(params, null, url, null).body;
    }
}

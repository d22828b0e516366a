package app.core.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

import common.http.HttpRequestSender;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Runs IHttpActions off the UI thread and hands the result to onResponse on the UI thread.
 *
 * One action gives that action's response. Several actions run in order; the first one that is
 * not OK ends the run and is the result, else the result holds every response in children, in
 * the order of the actions (its own getters read the first child).
 *
 * Callers that are already on a worker thread may call onPreExecute and doInBackground directly
 * and read the returned response themselves.
 */
public abstract class HttpActionTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {

    public final Context context;

    /** Shows an indeterminate progress dialog over the activity while the requests run. */
    public final boolean overlay;

    public ProgressDialog progressDialog;

    public HttpActionTask(Context context) {
        this(false, context);
    }

    public HttpActionTask(boolean overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    public abstract void onResponse(HttpActionResponse response);

    /**
     * The request sent for action. Override to send something other than what the action
     * describes (URL, method, body, headers).
     */
    public HttpRequestBase createRequest(IHttpAction action) {
        return HttpRequestSender.createRequest(context, action);
    }

    @Override
    public void onPreExecute() {
        if (overlay && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = ProgressDialog.show(context, null, null, true, false);
        }
    }

    @Override
    public HttpActionResponse doInBackground(IHttpAction... actions) {
        if (actions == null || actions.length == 0) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "No action to run", null);
        }
        if (actions.length == 1) {
            return perform(actions[0]);
        }
        List<HttpActionResponse> responses = new ArrayList<HttpActionResponse>(actions.length);
        for (IHttpAction action : actions) {
            HttpActionResponse response = perform(action);
            if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
                return response;
            }
            responses.add(response);
        }
        HttpActionResponse all = new HttpActionResponse();
        all.children = responses;
        return all;
    }

    public HttpActionResponse perform(IHttpAction action) {
        HttpRequestBase request;
        try {
            request = createRequest(action);
        } catch (RuntimeException e) {
            Log.e("HttpActionTask", "Cannot build request", e);
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, e.getMessage(), e);
        }
        return HttpRequestSender.execute(action, request);
    }

    @Override
    protected void onPostExecute(HttpActionResponse response) {
        dismissOverlay();
        onResponse(response);
    }

    @Override
    protected void onCancelled() {
        dismissOverlay();
    }

    public void dismissOverlay() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}

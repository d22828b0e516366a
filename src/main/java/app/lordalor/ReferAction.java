/*
 * Posts a referral request in the background and, once a response arrives, marks the account as
 * having referred. doInBackground ignores its arguments and builds a form body from params[0], so
 * params must hold at least one element.
 */
package app.lordalor;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import app.core.http.HttpActionTask;
import app.core.http.HttpRequest;

import app.settings.callbacks.AppSettings;

import lib.voip.log.AppLog;

import org.apache.http.entity.StringEntity;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class ReferAction extends HttpActionTask {
    public String[] params;

    public ReferAction(boolean overlay, Context ctx, String[] params) {
        super(overlay, ctx);
        this.params = params;
    }

    @Override
    public HttpActionResponse doInBackground(IHttpAction... actions) {
        HttpRequest request = new HttpRequest();
        try {
            // If building the entity fails, the error is logged and the request still goes out
            // without this body.
            request.entity = new StringEntity(String.format("sm=referral&pm=%s", new Object[]{this.params[0]}));
        } catch (UnsupportedEncodingException e) {
            AppLog.Logger.error(e);
        }
        return super.doInBackground(request);
    }

    @Override
    public void onResponse(HttpActionResponse result) {
        AppLog.Logger.debug("ReferUtil: on FinalizeReferAction response result");
        // The result is not inspected: any response sets has_referred and saves the preferences.
        AppSettings settings = (AppSettings) VippieApplication.getAccount();
        settings.preferences.setBoolean("has_referred", true);
        settings.preferences.save();
    }
}

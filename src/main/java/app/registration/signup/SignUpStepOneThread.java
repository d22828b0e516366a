/*
 * Runs step one of registration for a number on its own thread and hands the reply to
 * handleStepOneResponse, which updates the view, the saved state and polling. The update flag
 * picks the second client and "/spn.ashx"; otherwise the plain client posts to "/register.ashx".
 * start2 creates and starts it, and the optional dialog is dismissed only after the reply has been
 * handled.
 */
package app.registration.signup;

import java.util.List;

import org.apache.http.NameValuePair;

import app.core.net.HttpClient;
import app.core.net.HttpClient2;
import lib.voip.log.AppLog;
import util.StringUtils;
import androidx.appcompat.app.AlertDialog;
import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpStepOneThread extends Thread {

    public final SignUpByNumberHandler handler;
    public final RegistrationNumber number;
    public final AlertDialog dialog;
    public final String code;
    public final boolean isUpdate;

    public SignUpStepOneThread(SignUpByNumberHandler handler,
                               RegistrationNumber number, final String code, final boolean isUpdate, AlertDialog dialog) {
        super();
        this.handler = handler;
        this.number = number;
        this.code = code;
        this.isUpdate = isUpdate;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Stays "001" when the body is empty or the request fails, so handleStepOneResponse parses
        // it to 1 and calls onRegistrationFailed.
        String result = "001";
        final List<NameValuePair> params = SignUpByNumberHandler.buildParams(handler, number, handler.udid, code);
        String message = "SignUpByNumberHandler: step 1" + params.toString();
        AppLog.Logger.info(message);

        HttpClient httpClient;

        String sendUrl;
        if (this.isUpdate) {
            httpClient = new HttpClient2();
            sendUrl = VippieApplication.getDataManager().getUrl("/spn.ashx");
        } else {
            httpClient = new HttpClient();
            sendUrl = VippieApplication.getDataManager().getUrl("/register.ashx");
        }

        try {
            String response = httpClient.execute(params, null, sendUrl, null).body;
            if (!StringUtils.isEmpty(response)) {
                result = response;
            }
        } catch (Exception e) {
            AppLog.Logger.error("Error sending registration set one request ", e);
            result = SignUpByNumberHandler.getFallbackResponse(this.handler);
        }

        SignUpByNumberHandler.handleStepOneResponse(handler, number, result);
        // Skipped when start2 was given no dialog; it runs after the view callbacks for this
        // reply.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

/*
 * Sends an account activation code to the server on a background thread, then hands the reply to
 * the fragment's presenter as an ActivationResultRunnable, which shows a success or error toast.
 * LoginFragment.onResume starts this thread with the code taken from the launching link.
 */
package app.registration.callbacks;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.core.net.HttpClient;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

public class ActivationRequestThread extends Thread {

    private final LoginFragment fragment;
    private final String activationCode;

    public ActivationRequestThread(LoginFragment fragment, String code) {
        this.fragment = fragment;
        this.activationCode = code;
    }

    @Override
    public void run() {
        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("ac", activationCode));
        HttpClient httpclient = new HttpClient();

        // Stays null when the request throws, so the result runnable then shows the server error
        // toast.
        String response = null;

        try {
            String url = VippieApplication.getDataManager().buildUrl("/aa.ashx");
            response = httpclient.post(nameValuePairs, null, url, null).body;
        } catch (Exception e) {
            AppLog.Logger.error("Error during activating account ", e);
        }

        fragment.presenter.execute(new ActivationResultRunnable(fragment, response), "handleSearchResponse");

        String msg = "Response: " + response;
        AppLog.Logger.debug(msg);
    }

}

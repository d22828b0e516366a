/*
 * Shows the outcome of an account activation as a short toast, based on the response text that
 * ActivationRequestThread received.
 */
package app.registration.callbacks;

import android.text.TextUtils;
import android.widget.Toast;

import com.callmama.rcs.R;

public class ActivationResultRunnable implements Runnable {

    private final LoginFragment fragment;
    private final String responseCode;

    public ActivationResultRunnable(LoginFragment fragment, String response) {
        this.fragment = fragment;
        this.responseCode = response;
    }

    @Override
    public void run() {
        // Success needs the body to be exactly "200". Null, empty or any other text, such as "200
        // " with a trailing space, shows the server error toast.
        if (!TextUtils.isEmpty(responseCode) && responseCode.equals(String.valueOf(200))) {
            Toast.makeText(fragment.activity, fragment.getString(R.string.registration_activated_with_link), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(fragment.activity, fragment.getString(R.string.regstate_server_error), Toast.LENGTH_SHORT).show();
        }
    }
}

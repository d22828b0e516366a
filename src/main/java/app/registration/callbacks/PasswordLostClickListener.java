package app.registration.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the provider's password reset page in the browser.
 */
public class PasswordLostClickListener implements View.OnClickListener {

    public static final String FORGOT_PASSWORD_LINK = "https://server.app.example/VUP/forgot-password";

    private final LoginFragment fragment;

    public PasswordLostClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(FORGOT_PASSWORD_LINK));
        fragment.startActivity(intent);
    }
}

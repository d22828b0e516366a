/*
 * Tapping the login field switches the fragment's view state to 2, the e-mail layout with the
 * password row shown.
 */
package app.registration.callbacks;

import android.view.View;

public class EmailClickListener implements View.OnClickListener {

    private final LoginFragment fragment;

    public EmailClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.viewState.setState(2);
    }
}

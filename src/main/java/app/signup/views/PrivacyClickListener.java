/*
 * When the privacy link on the number screen is tapped, opens the privacy policy page in
 * SimpleWebView with zooming on.
 */
package app.signup.views;

import android.content.Intent;
import android.view.View;

import unique.packagename.dialer.SimpleWebView;

public class PrivacyClickListener implements View.OnClickListener {

    public final SignUpByNumberFragment fragment;

    public PrivacyClickListener(SignUpByNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), SimpleWebView.class);
        // The scope is set to not-registered because this runs before sign-up has finished.
        SimpleWebView.putScopeOfRegisteredUser(intent, false);
        intent.putExtra("extra_uri", "https://app.example/en/page/privacy-policy");
        intent.putExtra("extra_zooming", true);
        fragment.startActivity(intent);
    }
}

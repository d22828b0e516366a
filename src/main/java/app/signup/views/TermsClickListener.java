/*
 * When the terms link on the number screen is tapped, opens a policy page in SimpleWebView with
 * zooming on. It uses the same page and extras as PrivacyClickListener.
 */
package app.signup.views;

import android.content.Intent;
import android.view.View;

import unique.packagename.dialer.SimpleWebView;

public class TermsClickListener implements View.OnClickListener {

    public final SignUpByNumberFragment fragment;

    public TermsClickListener(SignUpByNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), SimpleWebView.class);
        // The scope is set to not-registered because this runs from the sign-up screen.
        SimpleWebView.putScopeOfRegisteredUser(intent, false);
        intent.putExtra("extra_uri", "https://app.example/en/page/privacy-policy");
        intent.putExtra("extra_zooming", true);
        fragment.startActivity(intent);
    }
}

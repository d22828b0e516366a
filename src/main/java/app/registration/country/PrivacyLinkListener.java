/*
 * Click listener that opens the in-app web view on the privacy policy page, with zooming enabled.
 */
package app.registration.country;

import android.content.Intent;
import android.view.View;

import unique.packagename.dialer.SimpleWebView;

public class PrivacyLinkListener implements View.OnClickListener {
			public final BaseRegistrationFragment fragment;

			public PrivacyLinkListener(BaseRegistrationFragment fragment) {
				this.fragment = fragment;
			}

			@Override
			public void onClick(View v) {
				BaseRegistrationFragment fragment = this.fragment;
				// Relies on the fragment's activity field, which onCreateView assigns before
				// attaching this listener.
				Intent i = new Intent(fragment.activity, SimpleWebView.class);
				SimpleWebView.putScopeOfRegisteredUser(i, false);
				i.putExtra(
				    "extra_uri",
				    "https://app.example/en/page/privacy-policy");
				i.putExtra("extra_zooming", true);
				fragment.startActivity(i);
			}
		}

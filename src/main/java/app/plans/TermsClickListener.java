/*
 * Opens the provider's terms page in SimpleWebView from the plan info screen, with zooming asked
 * for through "extra_zooming".
 */
package app.plans;

import android.content.Intent;
import android.view.View;

import unique.packagename.dialer.SimpleWebView;

public class TermsClickListener implements View.OnClickListener {
	public final PlanInfoFragment owner;

	public TermsClickListener(PlanInfoFragment planInfoFragment) {
		owner = planInfoFragment;
	}

	@Override
	public void onClick(View v)
	{
		// Uses the fragment's context field, which onCreateView sets.
		Intent intent = new Intent(owner.context, SimpleWebView.class);
			
		SimpleWebView.putUri(intent, "www.provider.example");

		intent.putExtra("extra_zooming", true);
		owner.startActivity(intent);
	}
}

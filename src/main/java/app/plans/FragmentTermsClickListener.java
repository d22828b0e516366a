/*
 * Opens the provider's terms page in SimpleWebView from the plans list fragment, with zooming
 * asked for through "extra_zooming".
 */
package app.plans;

import android.content.Intent;
import android.view.View;

import unique.packagename.dialer.SimpleWebView;

public class FragmentTermsClickListener implements View.OnClickListener {
	public final PlansFragment owner;

	public FragmentTermsClickListener(PlansFragment plansFragment) {
		owner = plansFragment;
	}

	@Override
	public void onClick(View v)
	{
		// Takes its context from the hosting activity, while TermsClickListener uses the info
		// fragment's stored context.
		Intent intent = new Intent(owner.getActivity(), SimpleWebView.class);
		
		SimpleWebView.putUri(intent, "www.provider.example");

		intent.putExtra("extra_zooming", true);
		owner.startActivity(intent);
	}
}

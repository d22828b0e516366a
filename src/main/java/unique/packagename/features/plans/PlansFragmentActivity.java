/*
 * An activity that shows only a new PlansFragment, handed to its base activity through
 * getFragment.
 */
package unique.packagename.features.plans;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;

import app.plans.PlansFragment;

public class PlansFragmentActivity extends BaseFragmentActivity {

	
	@Override
	public Fragment getFragment() {
		return new PlansFragment();
	}
}

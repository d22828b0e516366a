/*
 * An activity that shows only a new PlanInfoFragment, handed to its base activity through
 * getFragment.
 */
package unique.packagename.features.plans;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;

import app.plans.PlanInfoFragment;

public class PlanInfoFragmentActivity extends BaseFragmentActivity {

	
	@Override
	public Fragment getFragment() {
		return new PlanInfoFragment();
	}
}

/*
 * Activity that hands its base class a newly built ProfilesFragment from getFragment and adds no
 * other behaviour.
 */
package unique.packagename.settings.profile;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;
import app.profiles.ProfilesFragment;

public class SettingsProfileActivity extends BaseFragmentActivity {

    @Override
    public Fragment getFragment() {
        return new ProfilesFragment();
    }

}

/*
 * Click handler holding an on or off value fixed at construction. It passes that value and the
 * activity to the activity's static applyToggle, ignoring the clicked view.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.MyProfileActivity;

public class ToggleClickListener implements View.OnClickListener {

    public final MyProfileActivity activity;
    public final boolean enabled;

    public ToggleClickListener(MyProfileActivity myProfileActivity, boolean enabled) {
        activity = myProfileActivity;
        this.enabled = enabled;
    }

    @Override
    public void onClick(View v) {
        MyProfileActivity.applyToggle(activity, enabled);
    }
}

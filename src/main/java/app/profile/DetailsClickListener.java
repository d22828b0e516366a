/*
 * Opens the details screen from the profile screen with startActivityForResult. The profile
 * activity then gets that screen's result tagged with request code 6; the clicked view is ignored.
 */
package app.profile;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;

public class DetailsClickListener implements View.OnClickListener {

    public final MyProfileActivity activity;

    public DetailsClickListener(MyProfileActivity myProfileActivity) {
        this.activity = myProfileActivity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity, DetailsActivity.class);
        activity.startActivityForResult(i, 6);
    }
}

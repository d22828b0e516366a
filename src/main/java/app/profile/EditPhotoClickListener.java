/*
 * Click handler that passes its stored profile activity to that activity's static photo-picker
 * opener. The clicked view is ignored.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.MyProfileActivity;

public class EditPhotoClickListener implements View.OnClickListener {

    public final MyProfileActivity activity;

    public EditPhotoClickListener(MyProfileActivity myProfileActivity) {
        this.activity = myProfileActivity;
    }

    @Override
    public void onClick(View v) {
        MyProfileActivity.openPhotoPicker(activity);
    };
}

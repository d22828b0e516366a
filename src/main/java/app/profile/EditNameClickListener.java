/*
 * Click handler that passes its stored profile activity to that activity's static name-editor
 * opener. The clicked view is ignored.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.MyProfileActivity;

public class EditNameClickListener implements View.OnClickListener {


    public final MyProfileActivity activity;

    public EditNameClickListener(MyProfileActivity myProfileActivity) {
        this.activity = myProfileActivity;
    }

    @Override
    public void onClick(View v) {
        MyProfileActivity.openNameEditor(activity);
    };


}

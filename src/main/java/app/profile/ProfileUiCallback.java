/*
 * Avatar callback for the profile screen. On completion it posts an avatar refresh through the
 * activity's handler, so the refresh runs on that handler's thread whichever thread reported
 * completion. Timestamp notices are ignored.
 */
package app.profile;

import app.avatar.AvatarCallback;
import unique.packagename.features.profile.MyProfileActivity;

public class ProfileUiCallback implements AvatarCallback{

    public final MyProfileActivity activity;

    public ProfileUiCallback(MyProfileActivity myProfileActivity) {
        this.activity = myProfileActivity;
    }

    @Override
    public void onComplete() {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                MyProfileActivity.refreshAvatar(activity);
            }
        });
    }

    @Override
    public void onTimestampReceived(String newTimestamp) {}
}

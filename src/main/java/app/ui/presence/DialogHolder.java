/*
 * Holds an activity and a dialog that is assigned later and stays null until then.
 */
package app.ui.presence;

import androidx.appcompat.app.AppCompatActivity;

public class DialogHolder {
    public CustomDialog dialog;
    public AppCompatActivity activity;

    public DialogHolder(AppCompatActivity activityIn) {
        this.activity = activityIn;
    }
}

package app.ui.presence;

import c.a.k.j_2;

/**
 * Shares the activity and dialog with click listeners so they can dismiss it. dialog stays null
 * until it is assigned.
 */
public class DialogHolder {
    public CustomDialog dialog;
    public j_2 activity;

    public DialogHolder(j_2 activityIn) {
        this.activity = activityIn;
    }
}

/*
 * Click handler that dismisses its dialog only while it is showing and its activity is not
 * finishing. Other clicks do nothing.
 */
package app.ui.presence;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final CustomDialog dialog;

    public DismissClickListener(CustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        boolean canBeDismissed = dialog.isShowing() &&
                                 !dialog.activity.isFinishing();
        if (canBeDismissed) {
            dialog.dismiss();
        }
    }
}

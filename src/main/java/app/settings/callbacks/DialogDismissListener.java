/*
 * Click listener with an empty body, so a click has no effect beyond the dialog's own handling of
 * it.
 */
package app.settings.callbacks;

import android.content.DialogInterface;

import unique.packagename.settings.SettingsActivity;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public DialogDismissListener(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}

/*
 * Click listener that takes no action of its own, so pressing the button does only what the dialog
 * itself does on a click.
 */
package app.settings.callbacks;

import android.content.DialogInterface;

import unique.packagename.settings.SettingsActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public DialogCancelListener(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}

/*
 * Receiver for the confirm and cancel clicks of a two-button dialog.
 */
package groupchat.dialogs;

import android.content.DialogInterface;

public interface DialogCallbacks {

    void onConfirm();

    void onCancel(DialogInterface dialog, int which);
}

/*
 * Routes a dialog button click to DialogCallbacks.onConfirm, discarding the dialog and the button
 * index.
 */
package groupchat.dialogs;

import android.content.DialogInterface;

public final class FirstButtonListener implements DialogInterface.OnClickListener {

    public final DialogCallbacks callbacks;

    public FirstButtonListener(final DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.callbacks.onConfirm();
    }
}

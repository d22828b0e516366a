/*
 * Routes a dialog button click to DialogCallbacks.onCancel, passing the dialog and the button
 * index through unchanged.
 */
package groupchat.dialogs;

import android.content.DialogInterface;

public final class SecondButtonListener implements DialogInterface.OnClickListener {

    public final DialogCallbacks callbacks;

    public SecondButtonListener(final DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.callbacks.onCancel(dialog, which);
    }
}

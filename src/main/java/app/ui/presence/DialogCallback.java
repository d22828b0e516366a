/*
 * Callback type whose nested Listener is told which callback was selected.
 */
package app.ui.presence;

public interface DialogCallback {
    interface Listener {
        void onSelected(DialogCallback callback);
    }
}

package app.core.calling;

import unique.packagename.calling.CallActivity;

/**
 * Runs on the call screen's thread: shows a call error and closes the screen.
 */
public class ShowCallErrorTask implements Runnable {
    public final CallActivity activity;
    public final String message;

    public ShowCallErrorTask(CallActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showCallError(message);
    }
}

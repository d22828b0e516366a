package app.calling.rtc;

import unique.packagename.calling.CallActivity;

/**
 * Reports a peer connection error to the call screen once; later errors of the same client are
 * dropped until it is started again.
 */
public class ErrorReportTask implements Runnable {
    public final PeerConnectionClient client;
    public final String message;

    public ErrorReportTask(PeerConnectionClient client, String message) {
        this.client = client;
        this.message = message;
    }

    public void run() {
        if (!client.isClosed) {
            client.isClosed = true;
            ((CallActivity) client.events).onPeerConnectionError(message);
        }
    }
}

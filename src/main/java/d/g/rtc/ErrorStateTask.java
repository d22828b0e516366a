/*
 * Runnable that moves the client into the ERROR connection state and posts a ShowCallErrorTask
 * with the message to the listener's UI thread. The state check turns repeat runs into no-ops
 * while the state stays ERROR. The listener must be a CallActivity for the casts to succeed.
 */
package d.g.rtc;

import com.jalvatra.calling.SipRTCClient;

import app.core.calling.ShowCallErrorTask;

import unique.packagename.calling.CallActivity;

public class ErrorStateTask implements Runnable {
    public final SipRTCClient client;
    public final String message;

    public ErrorStateTask(SipRTCClient client, String message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        if (client.state != SipRTCClient.ConnectionState.ERROR) {
            SipRTCClient sipRTCClient = client;
            sipRTCClient.state = SipRTCClient.ConnectionState.ERROR;
            CallEventListener callEventListener = sipRTCClient.listener;
            ((CallActivity) callEventListener).runOnUiThread(new ShowCallErrorTask((CallActivity) callEventListener, message));
        }
    }
}

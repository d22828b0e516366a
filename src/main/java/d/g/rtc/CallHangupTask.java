/*
 * Runnable that hangs up one call by id: it looks the id up in the client's call holder and ends
 * that call object, or asks SipService to reject the id when the holder has no such call.
 */
package d.g.rtc;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;

import app.contact.service.SipService;

public class CallHangupTask implements Runnable {
    public final SipRTCClient client;
    public final int callId;

    public CallHangupTask(SipRTCClient client, int callId) {
        this.client = client;
        this.callId = callId;
    }

    @Override
    public void run() {
        ISipCall iSipCall = client.callHolder.getCall(callId);
        if (iSipCall == null) {
            SipService.rejectCall(callId);
        } else {
            ((AbstractSipCall) iSipCall).end();
        }
    }
}

/*
 * Runnable that transfers an existing call to a target URI. It looks the id up in the client's
 * call holder and does nothing for an unknown id. Otherwise it converts the target to a formatted
 * URI, logs it and hands the SipCall's own callId and that URI to SipService.transferCall.
 */
package d.g.rtc;

import android.util.Log;

import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import lib.voip.log.AppLog;
import app.contact.service.SipService;

public class CallTransferTask implements Runnable {
    public final SipRTCClient client;
    public final int callId;
    public final SipUri targetUri;

    public CallTransferTask(SipRTCClient client, int callId, SipUri targetUri) {
        this.client = client;
        this.callId = callId;
        this.targetUri = targetUri;
    }

    @Override
    public void run() {
        ISipCall iSipCall = client.callHolder.getCall(callId);
        if (iSipCall != null) {
            try {
                SipCall call = (SipCall) iSipCall;
                SipFormattedUri uri = targetUri.toFormattedUri();
                // Any exception from the log or the transfer is wrapped in a CallException so the
                // outer catch logs it, and a failed transfer is not rethrown from run.
                try {
                    String transactionMessage = "SipCall transfer to:" + uri;
                    AppLog.Logger.info(transactionMessage);
                    SipService.transferCall(call.callId,uri);
                } catch (Exception e) {
                    throw new ISipCall.CallException(e);
                }
            } catch (ISipCall.CallException e) {
                Log.e("DirectRTCClient", "transferCallTo failed", e);
            }
        }
    }
}

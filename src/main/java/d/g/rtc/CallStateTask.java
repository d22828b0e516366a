/*
 * Runnable that refreshes one call's state in the client's call holder, and acts only while a
 * CallActivity instance exists. It reads the call type; a type of -1 or a CallException ends the
 * call locally through SipRTCClient.endCallLocally, and any other value is stored as the call
 * state.
 */
package d.g.rtc;

import android.util.Log;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;

import unique.packagename.calling.CallActivity;

public class CallStateTask implements Runnable {
    public final SipRTCClient client;
    public final AbstractSipCall call;
    public final int callId;

    public CallStateTask(SipRTCClient client, AbstractSipCall call, int callId) {
        this.client = client;
        this.call = call;
        this.callId = callId;
    }

    @Override
    public void run() {
       if (CallActivity.getInstance() != null) {
            try {
               int result = call.getCallType();
                // A type of -1 ends the call instead of being stored as a state.
                if (result == -1) {
                    SipRTCClient.endCallLocally(client,call, callId);
                } else {
                    client.callHolder.setCallState(callId, result);
                }
            } catch (ISipCall.CallException e) {
                Log.e("DirectRTCClient", "", e);
                //end call locally
                SipRTCClient.endCallLocally(client,call, callId);
            }
        }
    }
}

/*
 * Runnable that clears the client's calls in two passes over the call holder's map. The first pass
 * ends every call that is not remote. The second removes each call whose URI user does not start
 * with "950msg", passing the holder's call type and the client context. Local calls are therefore
 * ended while still in the holder, and calls with that prefix stay registered.
 */
package d.g.rtc;

import android.content.Context;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipCallHolder;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;

import java.util.Iterator;

public class HangupAllTask implements Runnable {
    public final SipRTCClient client;

    public HangupAllTask(SipRTCClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        //cancel all local calls
        for (ISipCall call : client.callHolder.calls.values()) {
            if (!call.isRemote()) {
                ((AbstractSipCall) call).end();
            }
        }

        SipCallHolder callHolder = client.callHolder;
        Context context = client.context;
        Iterator<ISipCall> iterator = callHolder.calls.values().iterator();
        while (iterator.hasNext()) {
            ISipCall next = iterator.next();
            if (!next.getUri().getUser().startsWith("950msg")) {
                callHolder.removeCall(next, callHolder.getCallType(next), context);
            }
        }
    }
}

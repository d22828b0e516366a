/*
 * Callback that receives a call, two int values and an incoming flag.
 */
package d.g.rtc;

import com.jalvatra.sip.ISipCall;

public interface CallEventListener {
    void onCallUpdate(ISipCall iSipCall, int locals, int defaultResult, boolean incoming);
}

/*
 * Runnable that looks a call up by id and does nothing for an unknown id. When the call is found,
 * it passes the call's URI, the VIDEO_REMOTE media type and the mute value to the call holder's
 * setMediaEnabled.
 */
package d.g.rtc;

import com.jalvatra.calling.SipCallHolder;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;

public class VideoMuteTask implements Runnable {
    public final SipRTCClient client;
    public final int callId;
    public final boolean mute;

    public VideoMuteTask(SipRTCClient client, int callId, boolean mute) {
        this.client = client;
        this.callId = callId;
        this.mute = mute;
    }

    @Override
    public void run() {
        ISipCall iSipCall = client.callHolder.getCall(callId);
        if (iSipCall == null) {
            return;
        }
        client.callHolder.setMediaEnabled(iSipCall.getUri(), SipCallHolder.MediaType.VIDEO_REMOTE, mute);
    }
}

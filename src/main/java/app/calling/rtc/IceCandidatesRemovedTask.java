package app.calling.rtc;

import com.jalvatra.calling.SipRTCClient;

import org.webrtc.IceCandidate;

import d.g.rtc.RemoveCandidatesTask;

import unique.packagename.calling.CallActivity;

/**
 * Runs on the call screen's thread: tells the SIP side that local ICE candidates are gone.
 */
public class IceCandidatesRemovedTask implements Runnable {
    public final CallActivity activity;
    public final IceCandidate[] candidates;

    public IceCandidatesRemovedTask(CallActivity activity, IceCandidate[] candidates) {
        this.activity = activity;
        this.candidates = candidates;
    }

    public void run() {
        SipRTCClient client = activity.sipClient;
        if (client != null) {
            client.execute(new RemoveCandidatesTask(client, candidates));
        }
    }
}

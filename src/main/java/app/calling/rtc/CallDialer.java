/*
 * Runnable that places a call to the stored SIP URI with the stored video flag through the
 * activity's placeCall.
 */
package app.calling.rtc;

import com.jalvatra.sip.SipUri;

import unique.packagename.calling.CallActivity;

public class CallDialer implements Runnable {
    public final CallActivity activity;
    public final SipUri uri;
    public final boolean video;

    public CallDialer(CallActivity activity, SipUri uri, boolean video) {
        this.activity = activity;
        this.uri = uri;
        this.video = video;
    }

    public void run() {
        // When the activity has no SIP client yet, the run does nothing and no call is placed.
        if (this.activity.sipClient != null) {
            this.activity.placeCall(-1, this.uri, null, 1, this.video);
        }
    }
}

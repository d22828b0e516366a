package app.core.calling;

import d.g.rtc.RtcConfig;

import unique.packagename.calling.CallActivity;

/**
 * Runs on the call screen's thread with the media settings of an incoming call's offer: the
 * screen starts its peer connection for them.
 */
public class CallClickListener implements Runnable {
    public final CallActivity activity;
    public final RtcConfig config;

    public CallClickListener(CallActivity activity, RtcConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void run() {
        if (!activity.finishing) {
            activity.onRemoteOfferReady(config);
        }
    }
}

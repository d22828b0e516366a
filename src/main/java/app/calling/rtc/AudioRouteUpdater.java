/*
 * Brings the call screen's audio state and output device in line with one call. It reads the
 * call's video and answered flags and passes them to CallActivity.applyAudioState. It then picks
 * the speakerphone or the earpiece.
 */
package app.calling.rtc;

import com.jalvatra.sip.ISipCall;

import unique.packagename.calling.AppRTCAudioManager;
import unique.packagename.calling.CallActivity;

public class AudioRouteUpdater implements Runnable {
    public final ISipCall call;
    public final CallActivity activity;

    public AudioRouteUpdater(CallActivity activity, ISipCall call) {
        this.activity = activity;
        this.call = call;
    }

    public void run() {
        boolean isVideo = this.call.isVideo();
        boolean isAnswered = this.call.isAnswered();
        CallActivity.applyAudioState(this.activity, isVideo, isAnswered, true);
        // Once the activity is finishing or has no audio manager, the device route is left
        // unchanged.
        if (!this.activity.finishing && this.activity.audioManager != null) {
            // Video calls and answered calls use the speaker; an unanswered voice call stays on
            // the earpiece.
            if (isVideo || isAnswered) {
                this.activity.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                this.activity.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }
}

/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioTrack of the vendor WebRTC engine (native, can't be had here): keeps
 * the callback that the playout side reports errors to. No audio is played, so it is not called.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {

    public interface WebRtcAudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    private static volatile WebRtcAudioTrackErrorCallback errorCallback;

    public static void setErrorCallback(WebRtcAudioTrackErrorCallback callback) {
        errorCallback = callback;
    }
}

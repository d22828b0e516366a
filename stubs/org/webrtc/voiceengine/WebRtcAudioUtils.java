/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils of the vendor WebRTC engine (native, can't be had here): keeps
 * whether echo cancelling and noise suppression are done by the engine instead of the platform.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
    private static volatile boolean webRtcBasedAcousticEchoCanceler;
    private static volatile boolean webRtcBasedNoiseSuppressor;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }
}

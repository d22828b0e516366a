/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioRecord of the vendor WebRTC engine (native, can't be had here):
 * keeps the callbacks that the microphone side reports errors and recorded samples to. No microphone is opened, so
 * neither is called.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioRecord {

    public interface WebRtcAudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface WebRtcAudioRecordSamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(byte[] samples);
    }

    private static volatile WebRtcAudioRecordErrorCallback errorCallback;
    private static volatile WebRtcAudioRecordSamplesReadyCallback audioSamplesReadyCallback;

    public static void setErrorCallback(WebRtcAudioRecordErrorCallback callback) {
        errorCallback = callback;
    }

    public static void setOnAudioSamplesReady(WebRtcAudioRecordSamplesReadyCallback callback) {
        audioSamplesReadyCallback = callback;
    }
}

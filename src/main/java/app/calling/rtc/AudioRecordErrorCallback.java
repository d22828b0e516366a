package app.calling.rtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Microphone errors of the media engine become peer connection errors.
 */
public class AudioRecordErrorCallback implements WebRtcAudioRecord.WebRtcAudioRecordErrorCallback {
    public final PeerConnectionClient client;

    public AudioRecordErrorCallback(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onWebRtcAudioRecordInitError(String errorMessage) {
        PeerConnectionClient.reportError(client, errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordStartError(String errorMessage) {
        PeerConnectionClient.reportError(client, errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        PeerConnectionClient.reportError(client, errorMessage);
    }
}

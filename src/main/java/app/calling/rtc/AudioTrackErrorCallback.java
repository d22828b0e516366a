package app.calling.rtc;

import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * Speaker output errors of the media engine become peer connection errors.
 */
public class AudioTrackErrorCallback implements WebRtcAudioTrack.WebRtcAudioTrackErrorCallback {
    public final PeerConnectionClient client;

    public AudioTrackErrorCallback(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
        PeerConnectionClient.reportError(client, errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackStartError(String errorMessage) {
        PeerConnectionClient.reportError(client, errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
        PeerConnectionClient.reportError(client, errorMessage);
    }
}

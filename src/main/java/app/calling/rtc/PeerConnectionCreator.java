/*
 * Runnable that prepares the client's media constraints and then creates its peer connection for
 * one call id. It passes on the given server list and the audio and video flags.
 */
package app.calling.rtc;

import app.util.StrUtil;

import java.util.List;

public class PeerConnectionCreator implements Runnable {
    public final PeerConnectionClient client;
    public final int callId;
    public final List servers;
    public final boolean audioEnabled;
    public final boolean videoEnabled;


    public PeerConnectionCreator(PeerConnectionClient client, int callId, List servers, boolean audioEnabled, boolean videoEnabled) {
        this.client = client;
        this.callId = callId;
        this.servers = servers;
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
    }

    public void run() {
        try {
            // Constraints are set up before createPeerConnection, which runs only when setup
            // returns normally.
            PeerConnectionClient.setupMediaConstraints(client);
            PeerConnectionClient.createPeerConnection(client, callId, servers, audioEnabled, this.videoEnabled);
        } catch (Exception exception) {
            // A failure in either step is reported to the client with the exception message and
            // then rethrown, so the executing thread also sees it.
            PeerConnectionClient.reportError(client, StrUtil
                    .newBuilder("Failed to create peer connection: ")
                    .append(exception.getMessage()).toString());
            throw exception;
        }
    }
}

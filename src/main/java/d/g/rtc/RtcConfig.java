/*
 * Immutable bundle of WebRTC call setup values: the ICE servers, audio and video flags, a session
 * id and version, the parsed SDP and a DTLS flag. The constructor takes all seven positionally, so
 * callers must pass them in parameter order.
 */
package d.g.rtc;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescriptionParser;

public class RtcConfig {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean audioEnabled;
    public final int sessionId;
    public final int sessionVersion;
    public final boolean videoEnabled;
    public final SessionDescriptionParser sdpParser;
    public final boolean dtlsEnabled;

    public RtcConfig(List<PeerConnection.IceServer> iceServers, boolean audioEnabled, int sessionId, int sessionVersion, boolean videoEnabled, SessionDescriptionParser sdpParser, boolean dtlsEnabled) {
        this.iceServers = iceServers;
        this.audioEnabled = audioEnabled;
        this.sessionId = sessionId;
        this.sessionVersion = sessionVersion;
        this.videoEnabled = videoEnabled;
        this.sdpParser = sdpParser;
        this.dtlsEnabled = dtlsEnabled;
    }
}

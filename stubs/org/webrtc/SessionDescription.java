/*
 * Stand-in for org.webrtc.SessionDescription of the vendor-modified WebRTC engine (native, can't be had here): an SDP
 * text with its type and, as the vendor added, the SIP call it belongs to (-1 when none).
 */
package org.webrtc;

public class SessionDescription {

    public enum Type { OFFER, ANSWER }

    public final Type type;
    public String description;
    public final int callId;

    public SessionDescription(Type type, String description) {
        this(-1, type, description);
    }

    public SessionDescription(int callId, Type type, String description) {
        this.callId = callId;
        this.type = type;
        this.description = description;
    }
}

/*
 * Stand-in for org.webrtc.RtpReceiver of the vendor WebRTC engine (native, can't be had here): the receiving end of
 * one remote track.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}

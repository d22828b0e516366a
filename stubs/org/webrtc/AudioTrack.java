/*
 * Stand-in for org.webrtc.AudioTrack of the vendor WebRTC engine (native, can't be had here).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    @Override
    public String kind() {
        return "audio";
    }
}

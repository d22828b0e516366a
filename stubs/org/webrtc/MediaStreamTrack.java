/*
 * Stand-in for org.webrtc.MediaStreamTrack of the vendor WebRTC engine (native, can't be had here): a track's id,
 * kind and on/off switch.
 */
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** "audio" or "video", as in the SDP media line. */
    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    @Override
    public String toString() {
        return kind() + ":" + id + (enabled ? "" : " (disabled)");
    }
}

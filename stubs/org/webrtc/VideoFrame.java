/*
 * Stand-in for org.webrtc.VideoFrame of the vendor WebRTC engine (native, can't be had here): the size, rotation and
 * time of a frame that a capturer hands to its source and the source hands to the sinks.
 */
package org.webrtc;

public class VideoFrame {
    public final int width;
    public final int height;
    public final int rotation;
    public final long timestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }
}

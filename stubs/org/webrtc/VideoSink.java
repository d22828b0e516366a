/*
 * Stand-in for org.webrtc.VideoSink of the vendor WebRTC engine (native, can't be had here): whatever shows or takes
 * the frames of a video track.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}

/*
 * Stand-in for org.webrtc.VideoSource of the vendor WebRTC engine (native, can't be had here): takes the frames of a
 * capturer and hands them to the tracks made from it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final boolean isScreencast;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    volatile boolean capturing;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}

/*
 * Stand-in for org.webrtc.VideoTrack of the vendor WebRTC engine (native, can't be had here): passes the frames of its
 * source to its sinks while it is enabled.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addSink(VideoSink sink) {
        if (sink != null) {
            sinks.add(sink);
        }
    }

    void deliver(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}

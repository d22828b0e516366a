/*
 * Stand-in for org.webrtc.MediaStream of the vendor-modified WebRTC engine (native, can't be had here): a named group
 * of audio and video tracks. hasVideoTrack/getVideoTrack are the vendor's.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        return track != null && !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return track != null && !videoTracks.contains(track) && videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public boolean hasVideoTrack() {
        return !videoTracks.isEmpty();
    }

    public VideoTrack getVideoTrack() {
        return videoTracks.isEmpty() ? null : videoTracks.get(0);
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}

/*
 * Stand-in for org.webrtc.StatsObserver of the vendor WebRTC engine (native, can't be had here): receives what
 * PeerConnection.getStats reports.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}

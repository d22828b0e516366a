/*
 * Stand-in for org.webrtc.SdpObserver of the vendor-modified WebRTC engine (native, can't be had here). The vendor
 * gives each peer connection one observer at creation (hence setPeerConnection) and reads from it the task to run once
 * a description is in place and candidates are gathered (getRunnable).
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);

    Runnable getRunnable();

    void setPeerConnection(PeerConnection peerConnection);
}

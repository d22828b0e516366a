/*
 * Stand-in for org.webrtc.CameraVideoCapturer of the vendor WebRTC engine (native, can't be had here): a capturer
 * that can change between the device's cameras.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** The handler may be null. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}

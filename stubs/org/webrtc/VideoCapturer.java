/*
 * Stand-in for org.webrtc.VideoCapturer of the vendor WebRTC engine (native, can't be had here): what feeds a video
 * source with frames.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    boolean isScreencast();
}

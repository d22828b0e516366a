/*
 * Stand-in for org.webrtc.SurfaceTextureHelper of the vendor WebRTC engine (native, can't be had here): the thread on
 * which a camera capturer delivers its frames, tied to a GL context.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
        this.thread = new HandlerThread(threadName);
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() {
        return handler;
    }

    public void dispose() {
        thread.quitSafely();
    }
}

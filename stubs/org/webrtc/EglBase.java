/*
 * Stand-in for org.webrtc.EglBase of the vendor WebRTC engine (native, can't be had here): the shared GL context that
 * capture helpers and hardware codecs are made with. Nothing is drawn here, so the context only stands for itself.
 */
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}

/*
 * Stand-in for org.webrtc.DataChannel of the vendor WebRTC engine (native, can't be had here): a channel's label and
 * settings; it opens when its peer connection connects and closes with it. No data is carried.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final String label;
    final Init init;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    void setState(State newState) {
        if (state != newState && state != State.CLOSED) {
            state = newState;
            Observer current = observer;
            if (current != null) {
                current.onStateChange();
            }
        }
    }
}

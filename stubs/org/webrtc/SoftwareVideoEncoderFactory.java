/*
 * Stand-in for org.webrtc.SoftwareVideoEncoderFactory of the vendor WebRTC engine (native, can't be had here): the
 * codecs the engine encodes in software.
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    static final String[] SOFTWARE_CODECS = {"VP8", "VP9"};

    @Override
    public String[] getSupportedCodecs() {
        return SOFTWARE_CODECS.clone();
    }
}

/*
 * Stand-in for org.webrtc.SoftwareVideoDecoderFactory of the vendor WebRTC engine (native, can't be had here): the
 * codecs the engine decodes in software.
 */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public String[] getSupportedCodecs() {
        return SoftwareVideoEncoderFactory.SOFTWARE_CODECS.clone();
    }
}

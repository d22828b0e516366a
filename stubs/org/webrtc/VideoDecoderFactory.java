/*
 * Stand-in for org.webrtc.VideoDecoderFactory of the vendor WebRTC engine (native, can't be had here): names the video
 * codecs that can be received.
 */
package org.webrtc;

public interface VideoDecoderFactory {
    String[] getSupportedCodecs();
}

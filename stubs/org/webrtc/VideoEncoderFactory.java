/*
 * Stand-in for org.webrtc.VideoEncoderFactory of the vendor WebRTC engine (native, can't be had here): names the video
 * codecs that can be sent; a peer connection offers those its decoder side can also take.
 */
package org.webrtc;

public interface VideoEncoderFactory {
    String[] getSupportedCodecs();
}

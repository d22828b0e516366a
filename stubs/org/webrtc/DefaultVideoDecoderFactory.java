/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory of the vendor WebRTC engine (native, can't be had here): the
 * software codecs plus H.264 where the device has a hardware decoder for it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }

    @Override
    public String[] getSupportedCodecs() {
        List<String> codecs = new ArrayList<>(Arrays.asList(SoftwareVideoEncoderFactory.SOFTWARE_CODECS));
        if (MediaCodecVideoEncoder.hasHardwareCodec("video/avc", false)) {
            codecs.add("H264");
        }
        return codecs.toArray(new String[0]);
    }
}

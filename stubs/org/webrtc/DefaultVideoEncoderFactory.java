/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory of the vendor WebRTC engine (native, can't be had here): the
 * software codecs plus H.264 where the device has a hardware encoder for it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    final EglBase.Context sharedContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public String[] getSupportedCodecs() {
        List<String> codecs = new ArrayList<>(Arrays.asList(SoftwareVideoEncoderFactory.SOFTWARE_CODECS));
        if (MediaCodecVideoEncoder.hasHardwareCodec("video/avc", true)) {
            codecs.add("H264");
        }
        return codecs.toArray(new String[0]);
    }
}

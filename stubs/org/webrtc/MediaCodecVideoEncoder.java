/*
 * Stand-in for org.webrtc.MediaCodecVideoEncoder of the vendor WebRTC engine (native, can't be had here): tells from
 * the device's codec list whether a hardware codec exists for a video format.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {

    public static boolean isVp8HwSupported() {
        return hasHardwareCodec("video/x-vnd.on2.vp8", true);
    }

    /** True when a codec that is not one of the platform's software ones handles the MIME type. */
    static boolean hasHardwareCodec(String mimeType, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String name = info.getName();
            if (info.isEncoder() != encoder || name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }
}

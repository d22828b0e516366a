/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioManager of the vendor WebRTC engine (native, can't be had here):
 * keeps whether OpenSL ES is barred for this device.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}

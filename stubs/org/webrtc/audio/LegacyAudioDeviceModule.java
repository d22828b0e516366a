/*
 * Stand-in for org.webrtc.audio.LegacyAudioDeviceModule of the vendor WebRTC engine (native, can't be had here): the
 * audio device module backed by the voiceengine classes, handed to the factory builder. No audio device is opened.
 */
package org.webrtc.audio;

public class LegacyAudioDeviceModule {
    private volatile boolean released;

    public void release() {
        released = true;
    }
}

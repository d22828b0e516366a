/*
 * Stand-in for org.webrtc.AudioSource of the vendor WebRTC engine (native, can't be had here): the microphone source
 * with the constraints it was made with. No audio is captured.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}

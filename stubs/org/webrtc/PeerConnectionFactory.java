/*
 * Stand-in for org.webrtc.PeerConnectionFactory of the vendor-modified WebRTC engine (native, can't be had here).
 * It makes the sources, tracks, streams and peer connections of the stand-in engine; its codec lists come from the
 * video codec factories it was built with and the field trials it was initialized with. Each factory has one
 * signaling thread, on which its peer connections call their observers back. createPeerConnection with a call state,
 * a DTLS-off switch and start parameters is the vendor's.
 */
package org.webrtc;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.LegacyAudioDeviceModule;

public class PeerConnectionFactory {

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableVideoHwAcceleration;
        final boolean enableInternalTracer;

        private InitializationOptions(Builder builder) {
            this.applicationContext = builder.applicationContext;
            this.fieldTrials = builder.fieldTrials;
            this.enableVideoHwAcceleration = builder.enableVideoHwAcceleration;
            this.enableInternalTracer = builder.enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableVideoHwAcceleration = true;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableVideoHwAcceleration(boolean enableVideoHwAcceleration) {
                this.enableVideoHwAcceleration = enableVideoHwAcceleration;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class Builder {
        private Options options;
        private LegacyAudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(LegacyAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    /** Audio codecs of the engine, as rtpmap encodings with their payload types. */
    static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"103", "ISAC/16000"}, {"0", "PCMU/8000"},
            {"8", "PCMA/8000"}};

    private static volatile InitializationOptions initializationOptions;

    final Options options;
    final LegacyAudioDeviceModule audioDeviceModule;
    /** Video codecs as rtpmap encodings with payload types: those both sent and received, dynamic types from 96. */
    final List<String[]> videoCodecs = new ArrayList<>();
    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory(Builder builder) {
        this.options = builder.options != null ? builder.options : new Options();
        this.audioDeviceModule = builder.audioDeviceModule;
        Set<String> names = new LinkedHashSet<>();
        VideoEncoderFactory encoders = builder.videoEncoderFactory != null ? builder.videoEncoderFactory
                : new SoftwareVideoEncoderFactory();
        VideoDecoderFactory decoders = builder.videoDecoderFactory != null ? builder.videoDecoderFactory
                : new SoftwareVideoDecoderFactory();
        for (String encoder : encoders.getSupportedCodecs()) {
            for (String decoder : decoders.getSupportedCodecs()) {
                if (encoder.equalsIgnoreCase(decoder)) {
                    names.add(encoder);
                }
            }
        }
        if (isFieldTrialEnabled("WebRTC-FlexFEC-03-Advertised")) {
            names.add("flexfec-03");
        }
        int payloadType = 96;
        for (String name : names) {
            videoCodecs.add(new String[] {Integer.toString(payloadType++), name + "/90000"});
        }
    }

    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Field trials are "Name/Group/" pairs; a trial is on when its group starts with "Enabled". */
    static boolean isFieldTrialEnabled(String name) {
        InitializationOptions current = initializationOptions;
        if (current == null || current.fieldTrials == null) {
            return false;
        }
        String[] parts = current.fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (parts[i].equals(name)) {
                return parts[i + 1].startsWith("Enabled");
            }
        }
        return false;
    }

    /**
     * Vendor form: the observers are tied to the connection they watch, the call state is the connection's first,
     * disableEncrypter lets it take a remote description without a DTLS fingerprint, and parameters (may be null) are
     * its first parameters.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer, SdpObserver sdpObserver,
                                               PeerConnection.CallState callState, boolean disableEncrypter,
                                               Map<String, String> parameters) {
        PeerConnection connection = new PeerConnection(this, rtcConfig, constraints, observer, sdpObserver, callState,
                disableEncrypter, parameters);
        observer.setPeerConnection(connection);
        sdpObserver.setPeerConnection(connection);
        return connection;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /** No audio is processed here, so the dump is left empty: the file is taken over and closed. */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        try {
            ParcelFileDescriptor.adoptFd(fileDescriptor).close();
            return true;
        } catch (IOException e) {
            Logging.log(Logging.Severity.LS_ERROR, "PeerConnectionFactory", "startAecDump: " + e);
            return false;
        }
    }
}

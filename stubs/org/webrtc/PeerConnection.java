/*
 * Stand-in for org.webrtc.PeerConnection of the vendor-modified WebRTC engine (native, can't be had here). No media
 * flows: the connection keeps its streams, descriptions and states, writes its offers and answers from the tracks it
 * was given, the codecs of its factory and the remote offer, takes one loopback UDP port per media section as its host
 * candidate, and calls its observers back on the factory's signaling thread. The vendor's additions kept here: the
 * call state and call id of the SIP call the connection serves, setRemoteDescription with a switch that accepts a
 * remote side without a DTLS fingerprint, holdStream, first-stream access, named parameters and the SdpObserver given
 * at creation.
 */
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum KeyType { RSA, ECDSA }

    /** Vendor addition: what the SIP side does with the connection's next description. */
    public enum CallState { SENDING_OFFER, SENDING_ANSWER, PUSH, LOCAL_HOLD, SENDING_REINVITE, UPDATE, CLOSED, NOTIHNG }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        /** Vendor addition: called by the factory with the connection this observer watches. */
        void setPeerConnection(PeerConnection peerConnection);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        private IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.MAXCOMPAT;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public boolean enableDtlsSrtp = true;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String UDP_HOST_PRIORITY = "2130706431";
    private static final String TCP_HOST_PRIORITY = "1518280447";

    /** Vendor addition: the observer of the connection's offers and answers, given at creation. */
    public SdpObserver sdpObserver;

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final MediaConstraints constraints;
    private final Observer observer;
    private final Map<String, String> parameters = new HashMap<>();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final Map<String, Long> ssrcs = new HashMap<>();
    /** Host candidates per media section index, each with the socket that owns its port. */
    private final Map<Integer, DatagramSocket> sockets = new HashMap<>();
    private final Map<Integer, List<String>> localCandidates = new HashMap<>();
    private final String fingerprint;
    private final String cname = randomString(16);
    private final String iceUfrag = randomString(16);
    private final String icePwd = randomString(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private long sessionVersion = 1;
    private CallState callState;
    private int callId = -1;
    private boolean disableEncrypter;
    private boolean held;
    private boolean negotiated;
    private boolean disposed;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, MediaConstraints constraints,
                   Observer observer, SdpObserver sdpObserver, CallState callState, boolean disableEncrypter,
                   Map<String, String> parameters) {
        this.factory = factory;
        this.config = config;
        this.constraints = constraints;
        this.observer = observer;
        this.sdpObserver = sdpObserver;
        this.callState = callState;
        this.disableEncrypter = disableEncrypter;
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        this.fingerprint = config.enableDtlsSrtp ? createFingerprint(config.keyType) : null;
    }

    public synchronized CallState getCallState() {
        return callState;
    }

    public synchronized void setCallState(CallState callState) {
        this.callState = callState;
    }

    public synchronized int getCallId() {
        return callId;
    }

    public synchronized void setCallId(int callId) {
        this.callId = callId;
    }

    public synchronized boolean isDisableEncrypter() {
        return disableEncrypter;
    }

    public synchronized void putParameter(String name, String value) {
        parameters.put(name, value);
    }

    public synchronized void removeParameter(String name) {
        parameters.remove(name);
    }

    /** Holds (stops sending on) or resumes the connection's media; reported by getStats. */
    public synchronized void holdStream(boolean hold) {
        held = hold;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized MediaStream getFirstStream() {
        return localStreams.isEmpty() ? null : localStreams.get(0);
    }

    public synchronized boolean hasAnyStreams() {
        return !localStreams.isEmpty();
    }

    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (disposed || stream == null || localStreams.contains(stream)) {
                return false;
            }
            localStreams.add(stream);
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        boolean removed;
        synchronized (this) {
            removed = !disposed && localStreams.remove(stream);
        }
        if (removed) {
            post(observer::onRenegotiationNeeded);
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, init != null ? init : new DataChannel.Init());
        boolean connected;
        synchronized (this) {
            if (disposed) {
                return null;
            }
            dataChannels.add(channel);
            connected = iceConnectionState == IceConnectionState.CONNECTED;
        }
        if (connected) {
            channel.setState(DataChannel.State.OPEN);
        }
        return channel;
    }

    /** Taken once a remote description is in place, as the engine does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        List<Runnable> callbacks = new ArrayList<>();
        synchronized (this) {
            if (disposed || remoteDescription == null || candidate == null) {
                return false;
            }
            remoteCandidates.add(candidate);
            checkConnectivity(callbacks);
        }
        postAll(callbacks);
        return true;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack selector) {
        List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (disposed) {
                return false;
            }
            double now = System.currentTimeMillis();
            reports.add(new StatsReport("peerConnection", "peerConnection", now, new StatsReport.Value[] {
                    new StatsReport.Value("callId", Integer.toString(callId)),
                    new StatsReport.Value("callState", String.valueOf(callState)),
                    new StatsReport.Value("signalingState", signalingState.name()),
                    new StatsReport.Value("iceGatheringState", iceGatheringState.name()),
                    new StatsReport.Value("iceConnectionState", iceConnectionState.name()),
                    new StatsReport.Value("held", Boolean.toString(held))}));
            addTrackReports(reports, localStreams, "local", selector, now);
            addTrackReports(reports, remoteStreams.values(), "remote", selector, now);
        }
        post(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
        return true;
    }

    public void createOffer(MediaConstraints offerConstraints) {
        SessionDescription offer;
        synchronized (this) {
            if (disposed) {
                return;
            }
            offer = new SessionDescription(callId, SessionDescription.Type.OFFER, writeOffer(offerConstraints));
        }
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(MediaConstraints answerConstraints) {
        SessionDescription answer = null;
        String error = null;
        synchronized (this) {
            if (disposed) {
                return;
            }
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                error = "CreateAnswer called in state " + signalingState + " without a remote offer";
            } else {
                answer = new SessionDescription(callId, SessionDescription.Type.ANSWER, writeAnswer(answerConstraints));
            }
        }
        SessionDescription created = answer;
        String failure = error;
        post(created != null ? () -> sdpObserver.onCreateSuccess(created) : () -> sdpObserver.onCreateFailure(failure));
    }

    public void setLocalDescription(SessionDescription sdp) {
        List<Runnable> callbacks = new ArrayList<>();
        synchronized (this) {
            if (disposed) {
                return;
            }
            String error = checkDescription(sdp);
            SignalingState next = null;
            if (error == null) {
                if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE
                        || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                    next = SignalingState.HAVE_LOCAL_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER
                        && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    next = SignalingState.STABLE;
                } else {
                    error = "local " + sdp.type + " in state " + signalingState;
                }
            }
            if (error != null) {
                String failure = "Failed to set local description: " + error;
                callbacks.add(() -> sdpObserver.onSetFailure(failure));
            } else {
                localDescription = new SessionDescription(callId, sdp.type, sdp.description);
                changeSignaling(next, callbacks);
                callbacks.add(sdpObserver::onSetSuccess);
                gather(callbacks);
                checkConnectivity(callbacks);
            }
        }
        postAll(callbacks);
    }

    /**
     * withoutFingerprint: the remote side does no DTLS, so its description is taken without a fingerprint and the
     * connection is marked as not encrypting. A remote offer on a connection that has finished an exchange before is
     * a SIP re-INVITE: the call state becomes UPDATE.
     */
    public void setRemoteDescription(SessionDescription sdp, boolean withoutFingerprint) {
        List<Runnable> callbacks = new ArrayList<>();
        synchronized (this) {
            if (disposed) {
                return;
            }
            String error = checkDescription(sdp);
            List<Section> sections = error == null ? Section.parse(sdp.description) : null;
            SignalingState next = null;
            if (error == null && fingerprint != null && !withoutFingerprint && !sdp.description.contains("a=crypto:")
                    && sections.stream().allMatch(section -> section.fingerprint == null)) {
                error = "remote description without a DTLS fingerprint";
            }
            if (error == null) {
                if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE
                        || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                    next = SignalingState.HAVE_REMOTE_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER
                        && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                    next = SignalingState.STABLE;
                } else {
                    error = "remote " + sdp.type + " in state " + signalingState;
                }
            }
            if (error != null) {
                String failure = "Failed to set remote description: " + error;
                callbacks.add(() -> sdpObserver.onSetFailure(failure));
            } else {
                disableEncrypter = withoutFingerprint;
                if (next == SignalingState.HAVE_REMOTE_OFFER && negotiated && callState != CallState.CLOSED) {
                    callState = CallState.UPDATE;
                }
                remoteDescription = new SessionDescription(callId, sdp.type, sdp.description);
                changeSignaling(next, callbacks);
                updateRemoteStreams(sections, callbacks);
                callbacks.add(sdpObserver::onSetSuccess);
                checkConnectivity(callbacks);
            }
        }
        postAll(callbacks);
    }

    public void dispose() {
        List<DataChannel> channels;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            for (DatagramSocket socket : sockets.values()) {
                socket.close();
            }
            sockets.clear();
            channels = new ArrayList<>(dataChannels);
        }
        for (DataChannel channel : channels) {
            channel.setState(DataChannel.State.CLOSED);
        }
        factory.signalingThread.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        factory.signalingThread.execute(() -> observer.onSignalingChange(SignalingState.CLOSED));
    }

    private void post(Runnable callback) {
        factory.signalingThread.execute(() -> {
            synchronized (this) {
                if (disposed) {
                    return;
                }
            }
            callback.run();
        });
    }

    private void postAll(List<Runnable> callbacks) {
        for (Runnable callback : callbacks) {
            post(callback);
        }
    }

    private void changeSignaling(SignalingState next, List<Runnable> callbacks) {
        if (signalingState != next) {
            signalingState = next;
            callbacks.add(() -> observer.onSignalingChange(next));
            if (next == SignalingState.STABLE) {
                negotiated = true;
            }
        }
    }

    private static String checkDescription(SessionDescription sdp) {
        if (sdp == null || sdp.type == null || sdp.description == null) {
            return "no description";
        }
        if (!sdp.description.startsWith("v=0") || !sdp.description.contains("\nm=")) {
            return "not an SDP with media sections";
        }
        return null;
    }

    // ---- writing descriptions

    private boolean hasTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if ("audio".equals(kind) ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** OfferToReceiveAudio/Video of the call's constraints, else of the creation's; audio is received by default. */
    private boolean receives(MediaConstraints callConstraints, String kind) {
        String name = "audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
        String value = callConstraints != null ? callConstraints.find(name) : null;
        if (value == null && constraints != null) {
            value = constraints.find(name);
        }
        return value != null ? Boolean.parseBoolean(value) : "audio".equals(kind) || hasTrack(kind);
    }

    private List<String[]> codecs(String kind) {
        if ("audio".equals(kind)) {
            return Arrays.asList(PeerConnectionFactory.AUDIO_CODECS);
        }
        return "video".equals(kind) ? factory.videoCodecs : Collections.emptyList();
    }

    private StringBuilder writeSessionPart() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.getId());
        }
        return sdp.append("\r\n");
    }

    private String writeOffer(MediaConstraints offerConstraints) {
        Set<String> kinds = new LinkedHashSet<>();
        SessionDescription previous = localDescription != null ? localDescription : remoteDescription;
        if (previous != null) {
            for (Section section : Section.parse(previous.description)) {
                kinds.add(section.kind);
            }
        }
        for (String kind : new String[] {"audio", "video"}) {
            if (hasTrack(kind) || receives(offerConstraints, kind)) {
                kinds.add(kind);
            }
        }
        StringBuilder sdp = writeSessionPart();
        String proto = fingerprint != null ? "UDP/TLS/RTP/SAVPF" : "RTP/AVPF";
        for (String kind : kinds) {
            writeSection(sdp, kind, kind, proto, codecs(kind),
                    direction(hasTrack(kind), receives(offerConstraints, kind)), fingerprint != null, "actpass", true);
        }
        return sdp.toString();
    }

    private String writeAnswer(MediaConstraints answerConstraints) {
        StringBuilder sdp = writeSessionPart();
        for (Section offered : Section.parse(remoteDescription.description)) {
            List<String[]> common = offered.commonCodecs(codecs(offered.kind));
            boolean accepted = offered.port != 0 && !common.isEmpty()
                    && ("audio".equals(offered.kind) || hasTrack(offered.kind) || receives(answerConstraints, offered.kind));
            if (!accepted) {
                sdp.append("m=").append(offered.kind).append(" 0 ").append(offered.proto);
                for (String format : offered.formats) {
                    sdp.append(' ').append(format);
                }
                sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(offered.mid).append("\r\na=inactive\r\n");
                continue;
            }
            boolean send = hasTrack(offered.kind) && offered.receives();
            boolean receive = offered.sends() && receives(answerConstraints, offered.kind);
            // DTLS only when the offer does it too
            writeSection(sdp, offered.kind, offered.mid, offered.proto, common, direction(send, receive),
                    fingerprint != null && offered.fingerprint != null, "active".equals(offered.setup) ? "passive" : "active",
                    offered.rtcpMux);
        }
        return sdp.toString();
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private void writeSection(StringBuilder sdp, String kind, String mid, String proto, List<String[]> codecs,
                              String direction, boolean dtls, String setup, boolean rtcpMux) {
        sdp.append("m=").append(kind).append(" 9 ").append(proto);
        for (String[] codec : codecs) {
            sdp.append(' ').append(codec[0]);
        }
        sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
                .append("\r\n");
        if (dtls) {
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(setup).append("\r\n");
        }
        sdp.append("a=mid:").append(mid).append("\r\na=").append(direction).append("\r\n");
        if (rtcpMux) {
            sdp.append("a=rtcp-mux\r\n");
        }
        for (String[] codec : codecs) {
            sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
        }
        if (direction.startsWith("send")) {
            for (MediaStream stream : localStreams) {
                List<? extends MediaStreamTrack> tracks = "audio".equals(kind) ? stream.audioTracks : stream.videoTracks;
                for (MediaStreamTrack track : tracks) {
                    Long ssrc = ssrcs.computeIfAbsent(track.id(), id -> (long) RANDOM.nextInt(Integer.MAX_VALUE));
                    sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\na=ssrc:").append(ssrc)
                            .append(" msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
                }
            }
        }
    }

    // ---- ICE

    /**
     * Gives each media section of the local description that has none yet a host candidate on a loopback UDP port
     * (and an active TCP one when TCP candidates are allowed), then writes the candidates into the description.
     */
    private void gather(List<Runnable> callbacks) {
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        List<Section> sections = Section.parse(localDescription.description);
        List<IceCandidate> found = new ArrayList<>();
        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            if (section.port == 0 || localCandidates.containsKey(index)) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            try {
                DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                sockets.put(index, socket);
                lines.add("candidate:" + foundation(address, "udp") + " 1 udp " + UDP_HOST_PRIORITY + " " + address + " "
                        + socket.getLocalPort() + " typ host generation 0");
            } catch (SocketException e) {
                Logging.log(Logging.Severity.LS_WARNING, "PeerConnection", "no UDP port for " + section.kind + ": " + e);
            }
            if (config.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
                lines.add("candidate:" + foundation(address, "tcp") + " 1 tcp " + TCP_HOST_PRIORITY + " " + address
                        + " 9 typ host tcptype active generation 0");
            }
            localCandidates.put(index, lines);
            for (String line : lines) {
                found.add(new IceCandidate(section.mid, index, line));
            }
        }
        localDescription = new SessionDescription(localDescription.callId, localDescription.type,
                withCandidates(localDescription.description, address));
        if (found.isEmpty() && iceGatheringState == IceGatheringState.COMPLETE) {
            return;
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        callbacks.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        for (IceCandidate candidate : found) {
            callbacks.add(() -> observer.onIceCandidate(candidate));
        }
        callbacks.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private static String foundation(String address, String protocol) {
        return Integer.toUnsignedString((address + protocol).hashCode());
    }

    /** The description with each section's port, connection address and candidate lines set to the gathered ones. */
    private String withCandidates(String description, String address) {
        StringBuilder out = new StringBuilder();
        int index = -1;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                appendCandidates(out, index);
                index++;
                String[] fields = line.split(" ", 3);
                DatagramSocket socket = sockets.get(index);
                if (socket != null && !"0".equals(fields[1]) && fields.length == 3) {
                    line = fields[0] + " " + socket.getLocalPort() + " " + fields[2];
                }
            } else if (index >= 0 && line.startsWith("c=") && sockets.containsKey(index)) {
                line = "c=IN IP4 " + address;
            } else if (index >= 0 && line.startsWith("a=candidate:")) {
                continue;
            }
            out.append(line).append("\r\n");
        }
        appendCandidates(out, index);
        return out.toString();
    }

    private void appendCandidates(StringBuilder out, int index) {
        List<String> lines = localCandidates.get(index);
        if (lines != null) {
            for (String line : lines) {
                out.append("a=").append(line).append("\r\n");
            }
        }
    }

    /**
     * Once both descriptions are agreed and the candidates gathered, ICE connects when the remote side has given
     * candidates and fails when it has none.
     */
    private void checkConnectivity(List<Runnable> callbacks) {
        if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE
                || iceGatheringState != IceGatheringState.COMPLETE || iceConnectionState == IceConnectionState.CONNECTED) {
            return;
        }
        boolean remoteHasCandidates = !remoteCandidates.isEmpty()
                || remoteDescription.description.contains("a=candidate:");
        IceConnectionState next = remoteHasCandidates ? IceConnectionState.CONNECTED : IceConnectionState.FAILED;
        if (next == iceConnectionState) {
            return;
        }
        if (iceConnectionState == IceConnectionState.NEW) {
            callbacks.add(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        }
        iceConnectionState = next;
        callbacks.add(() -> observer.onIceConnectionChange(next));
        if (next == IceConnectionState.CONNECTED) {
            List<DataChannel> channels = new ArrayList<>(dataChannels);
            callbacks.add(() -> {
                for (DataChannel channel : channels) {
                    channel.setState(DataChannel.State.OPEN);
                }
            });
        }
    }

    // ---- remote streams

    /** Makes the remote streams and tracks match the sending sections of the remote description. */
    private void updateRemoteStreams(List<Section> sections, List<Runnable> callbacks) {
        Map<String, Set<String>> wanted = new LinkedHashMap<>();
        List<Runnable> trackCallbacks = new ArrayList<>();
        for (Section section : sections) {
            boolean video = "video".equals(section.kind);
            if (section.port == 0 || !section.sends() || !(video || "audio".equals(section.kind))) {
                continue;
            }
            String streamId = section.msid != null ? section.msid[0] : "default";
            String trackId = section.msid != null ? section.msid[1] : "default" + section.kind;
            wanted.computeIfAbsent(streamId, id -> new HashSet<>()).add(trackId);
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
                MediaStream added = stream;
                callbacks.add(() -> observer.onAddStream(added));
            }
            List<? extends MediaStreamTrack> tracks = video ? stream.videoTracks : stream.audioTracks;
            if (tracks.stream().noneMatch(track -> track.id().equals(trackId))) {
                MediaStreamTrack track;
                if (video) {
                    VideoTrack videoTrack = new VideoTrack(trackId, null);
                    stream.addTrack(videoTrack);
                    track = videoTrack;
                } else {
                    AudioTrack audioTrack = new AudioTrack(trackId, null);
                    stream.addTrack(audioTrack);
                    track = audioTrack;
                }
                MediaStream[] owners = {stream};
                trackCallbacks.add(() -> observer.onAddTrack(new RtpReceiver(track), owners));
            }
        }
        for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
            MediaStream stream = it.next();
            Set<String> trackIds = wanted.get(stream.getId());
            if (trackIds == null) {
                it.remove();
                callbacks.add(() -> observer.onRemoveStream(stream));
                continue;
            }
            stream.audioTracks.removeIf(track -> !trackIds.contains(track.id()));
            stream.videoTracks.removeIf(track -> !trackIds.contains(track.id()));
        }
        callbacks.addAll(trackCallbacks);
    }

    private void addTrackReports(List<StatsReport> reports, Iterable<MediaStream> streams, String side,
                                 MediaStreamTrack selector, double now) {
        for (MediaStream stream : streams) {
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                if (selector == null || selector == track) {
                    reports.add(new StatsReport("track_" + track.id(), "track", now, new StatsReport.Value[] {
                            new StatsReport.Value("side", side),
                            new StatsReport.Value("streamId", stream.getId()),
                            new StatsReport.Value("kind", track.kind()),
                            new StatsReport.Value("enabled", Boolean.toString(track.enabled()))}));
                }
            }
        }
    }

    private static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return text.toString();
    }

    /** SHA-256 of a key pair of the configured type, as the colon-separated hex of an SDP fingerprint. */
    private static String createFingerprint(KeyType keyType) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType == KeyType.RSA ? "RSA" : "EC");
            generator.initialize(keyType == KeyType.RSA ? 1024 : 256, RANDOM);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(generator.generateKeyPair().getPublic().getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no key pair for the DTLS fingerprint", e);
        }
    }

    /** One media section of an SDP, with the session-level direction and fingerprint as its defaults. */
    private static final class Section {
        private static final Set<String> DIRECTIONS = Set.of("sendrecv", "sendonly", "recvonly", "inactive");
        private static final Map<String, String> STATIC_TYPES = Map.of("0", "PCMU/8000", "8", "PCMA/8000");

        String kind;
        int port;
        String proto = "";
        final List<String> formats = new ArrayList<>();
        final Map<String, String> rtpmaps = new HashMap<>();
        String direction;
        String fingerprint;
        String mid;
        String setup;
        boolean rtcpMux;
        /** Stream id and track id. */
        String[] msid;

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }

        /** The offered formats that one of ours matches by encoding name, with the offered payload types. */
        List<String[]> commonCodecs(List<String[]> ours) {
            List<String[]> common = new ArrayList<>();
            for (String format : formats) {
                String encoding = rtpmaps.getOrDefault(format, STATIC_TYPES.get(format));
                if (encoding == null) {
                    continue;
                }
                String name = encoding.split("/")[0];
                for (String[] codec : ours) {
                    if (codec[1].split("/")[0].equalsIgnoreCase(name)) {
                        common.add(new String[] {format, encoding});
                        break;
                    }
                }
            }
            return common;
        }

        static List<Section> parse(String sdp) {
            List<Section> sections = new ArrayList<>();
            String sessionDirection = "sendrecv";
            String sessionFingerprint = null;
            Section current = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] fields = line.substring(2).split(" ");
                    current = new Section();
                    current.kind = fields[0];
                    try {
                        current.port = fields.length > 1 ? Integer.parseInt(fields[1].split("/")[0]) : 0;
                    } catch (NumberFormatException e) {
                        current.port = 0;
                    }
                    current.proto = fields.length > 2 ? fields[2] : "";
                    current.formats.addAll(Arrays.asList(fields).subList(Math.min(3, fields.length), fields.length));
                    current.direction = sessionDirection;
                    current.fingerprint = sessionFingerprint;
                    current.mid = Integer.toString(sections.size());
                    sections.add(current);
                } else if (line.startsWith("a=")) {
                    String attribute = line.substring(2).trim();
                    if (DIRECTIONS.contains(attribute)) {
                        if (current == null) {
                            sessionDirection = attribute;
                        } else {
                            current.direction = attribute;
                        }
                    } else if (attribute.startsWith("fingerprint:")) {
                        if (current == null) {
                            sessionFingerprint = attribute;
                        } else {
                            current.fingerprint = attribute;
                        }
                    } else if (current != null) {
                        current.readAttribute(attribute);
                    }
                }
            }
            return sections;
        }

        private void readAttribute(String attribute) {
            int colon = attribute.indexOf(':');
            String name = colon < 0 ? attribute : attribute.substring(0, colon);
            String value = colon < 0 ? "" : attribute.substring(colon + 1);
            String[] words = value.split(" ");
            switch (name) {
                case "rtpmap":
                    if (words.length > 1) {
                        rtpmaps.put(words[0], words[1]);
                    }
                    break;
                case "mid":
                    mid = value;
                    break;
                case "setup":
                    setup = value;
                    break;
                case "rtcp-mux":
                    rtcpMux = true;
                    break;
                case "msid":
                    if (msid == null && words.length > 1) {
                        msid = new String[] {words[0], words[1]};
                    }
                    break;
                case "ssrc":
                    if (msid == null && words.length > 2 && words[1].startsWith("msid:")) {
                        msid = new String[] {words[1].substring(5), words[2]};
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

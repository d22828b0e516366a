/*
 * Drives WebRTC calls over up to two peer connections at once: an active one and a standby one,
 * which hold and call switching exchange through swapConnections. Each connection is matched to a
 * call by a call id, where -1 means not yet assigned. The constructor starts a CallHandler task
 * queue and posts PeerConnectionFactory initialization to it; start then builds the factory,
 * setupMediaConstraints fixes the capture format and constraints, and createPeerConnection or
 * processRemoteDescription build connections carrying local audio and optional video. Local SDP is
 * rewritten in SdpObserverImpl.onCreateSuccess before it is set, and remote SDP without candidates
 * gets fixed ICE attributes in processRemoteDescription. Named events on the task queue
 * (LOCAL_HOLD, COMPLETE, CALL_DISCONNECT) tie later steps to earlier ones, while the public fields
 * are state shared by the observers and the activity.
 */
package app.calling.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jalvatra.calling.SipRTCClient;

import d.g.rtc.RtcConfig;

import app.callutil.CallHandler;
import app.settings.callbacks.AppSettings;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSdp;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.LegacyAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;

/**
 * Peer connection client implementation.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * Id given to every local video track made by createLocalVideoTrack.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * Id given to every local audio track made by createLocalAudioTrack.
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * Shared EGL context, used by the hardware codec factories in createFactory and by each
     * capture SurfaceTextureHelper.
     */
    public final EglBase eglBase;
    /**
     * Serial task queue, started in the constructor. It runs factory initialization, SDP
     * callbacks, stats polling and delayed tasks, and pairs runOnEvent registrations with
     * notifyEvent calls of the same name.
     */
    public final CallHandler taskQueue;
    public PeerConnectionParameters config;
    /**
     * True only when the parameters carry DataChannelParameters. It gates data channel creation in
     * createPeerConnection and observer registration in onDataChannel.
     */
    public boolean dataChannelEnabled;
    public DataChannel dataChannel;
    /**
     * Read for sessionId in both constraint builders and for videoEnabled in
     * processRemoteDescription. It must be set before any of them run, because they dereference
     * it.
     */
    public RtcConfig callSettings;
    public Context appContext;
    /**
     * Cast to CallActivity in most callbacks, so in practice it must be that activity or those
     * casts throw ClassCastException.
     */
    public CallEvents events;
    public PeerConnectionFactory factory;
    /**
     * Null from the constructor; createFactory reads networkIgnoreMask from it only when it is
     * non-null.
     */
    public PeerConnectionFactory.Options factoryOptions;
    /**
     * Sink attached to every new local video track.
     */
    public VideoSink localSink;
    /**
     * Every sink here is attached to each remote video track that arrives. The list must be
     * non-null before remote video arrives.
     */
    public List<VideoSink> remoteSinks;
    /**
     * Connection of the call in the foreground; most operations, candidate draining and stats
     * target it.
     */
    public PeerConnection activeConnection;
    /**
     * Second connection, for a call waiting in the background or an incoming offer;
     * swapConnections exchanges it with activeConnection.
     */
    public PeerConnection standbyConnection;
    /**
     * Codec name that onCreateSuccess moves to the front of the video m-line; it is inserted into
     * a regex as is.
     */
    public String videoCodec;
    /**
     * Set in createFactory when audioCodec is ISAC; when true, onCreateSuccess also moves opus to
     * the front of the audio m-line.
     */
    public boolean isacCodec;
    /**
     * Built in setupMediaConstraints; offers and answers use the per-call result of
     * createMediaConstraints instead.
     */
    public MediaConstraints sdpConstraints;
    /**
     * Built by createPeerConnection and reused by processRemoteDescription, so
     * createPeerConnection must run first.
     */
    public PeerConnection.RTCConfiguration rtcConfig;
    /**
     * Checked before most work; once true, stats, SDP callbacks, candidate draining and answers
     * are skipped.
     */
    public boolean isClosed;
    /**
     * Null until createPeerConnection gives it a fresh empty list; drainCandidates empties it into
     * the active connection and resets it to null.
     */
    public List<IceCandidate> queuedIceCandidates;
    /**
     * Local SDP after codec reordering only: fingerprint removal and telephone-event stripping in
     * onCreateSuccess come after this copy is made.
     */
    public SessionDescription localDescription;
    /**
     * Modified remote answer kept by processRemoteDescription so that applyRemoteAnswer can apply
     * it again.
     */
    public SessionDescription remoteSdp;
    public SessionDescription savedDescription;
    public VideoCapturer videoCapturer;
    /**
     * Enables the local video track when it is created, and also each remote video track as it
     * arrives.
     */
    public boolean localVideoEnabled;
    public boolean unusedFlag;
    /**
     * Capture size and frame rate, resolved in setupMediaConstraints with defaults and passed to
     * startCapture.
     */
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    /**
     * Built in setupMediaConstraints; every call to createLocalAudioTrack creates its audio source
     * from it.
     */
    public MediaConstraints audioConstraints;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoTrack localVideoTrack;
    public VideoTrack remoteVideoTrack;
    /**
     * Enabled state applied to each new local audio track.
     */
    public boolean audioEnabled;
    public AudioTrack localAudioTrack;
    public Timer statsTimer;
    /**
     * Recreated for every local video track and disposed when calls close.
     */
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Copied from config.videoCall; it decides OfferToReceiveVideo in sdpConstraints.
     */
    public boolean videoCallEnabled = false;
    public boolean stopped = false;
    public boolean offering = true;
    /**
     * When true as the first connection is built, createPeerConnection clears it and schedules an
     * offer 100 ms later.
     */
    public boolean pendingOffer = false;
    /**
     * True once a local description is being set and false once a remote one has been processed.
     * completionTask uses it to decide whether to report the local SDP and which description must
     * exist before draining candidates.
     */
    public boolean waitingForRemote;
    /**
     * Updated by onIceGatheringChange and reset to NEW before answers. onSetSuccess checks it to
     * run completionTask now or wait for COMPLETE.
     */
    public PeerConnection.IceGatheringState iceGatheringState;
    public int counter = 0;
    /**
     * Set when an answer created here has a video port of 0.
     */
    public boolean remoteVideoDisabled = false;

    /**
     * Starts the task queue and copies parameters. PeerConnectionFactory.initialize is posted to
     * the queue rather than run inline, so it completes asynchronously.
     */
    public PeerConnectionClient(Context context, EglBase eglBase,
                                PeerConnectionParameters peerConnectionParameters, CallEvents events) {
        this.waitingForRemote = true;
        this.factoryOptions = null;
        this.taskQueue = new CallHandler();
        this.taskQueue.start();
        this.eglBase = eglBase;
        this.appContext = context;
        this.events = events;
        this.config = peerConnectionParameters;
        this.dataChannelEnabled = peerConnectionParameters.dataChannelParameters != null;
        this.config = peerConnectionParameters;
        this.dataChannelEnabled = peerConnectionParameters.dataChannelParameters != null;
        this.videoCallEnabled = config.videoCall;
        this.factory = null;
        this.activeConnection = null;
        this.isacCodec = false;
        this.unusedFlag = false;
        this.isClosed = false;
        this.queuedIceCandidates = null;
        this.localDescription = null;
        this.videoCapturer = null;
        this.localVideoEnabled = true;
        this.localVideoTrack = null;
        this.remoteVideoTrack = null;
        this.audioEnabled = true;
        this.localAudioTrack = null;
        this.statsTimer = new Timer();
        // Field trials are concatenated as name/value/ pairs. For example, flexFec true and
        // minimizeResampling false give
        // "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/WebRTC-IntelVP8/Enabled/".
        String fieldTrials = (this.config.flexFec ? "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/" : "");
        fieldTrials = fieldTrials + "WebRTC-IntelVP8/Enabled/";
        if (this.config.minimizeResampling) {
            fieldTrials = fieldTrials + "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
        }
        // The lambda needs an effectively final copy of the string built above.
        final String finalFieldTrials = fieldTrials;
        this.taskQueue.execute(() -> {
            boolean hwAcceleration = config.hardwareAcceleration;
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                    .setFieldTrials(finalFieldTrials)
                    .setEnableVideoHwAcceleration(config.hardwareAcceleration)
                    .setEnableInternalTracer(true)
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
        });
    }

    /**
     * Requests one stats report for the active connection; it does nothing without a connection or
     * after close, and only logs when getStats returns false.
     */
    public static void requestStats(PeerConnectionClient client) {
        PeerConnection connection = client.activeConnection;
        if (connection != null && !client.isClosed && !connection.getStats(new StatsReportObserver(client), null)) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Resolves the capture format and builds the audio and SDP constraints. It must run before
     * createLocalVideoTrack and createLocalAudioTrack, which read videoWidth and audioConstraints,
     * and it needs callSettings set.
     */
    public static void setupMediaConstraints(PeerConnectionClient client) {
        if (client.videoCapturer == null) {
            Log.w(TAG, "No camera on device. Switch to audio only call.");
        }
        PeerConnectionParameters parameters = client.config;
        // Chained assignments store the configured size in the fields and keep local copies for
        // the zero check below.
        int width = client.videoWidth = parameters.videoWidth;
        int height = client.videoHeight = parameters.videoHeight;
        client.videoFps = parameters.videoFps;
        // If either dimension is 0, both are replaced. For example, 640x0 becomes 1280x720, and an
        // fps of 0 becomes 30.
        if (width == 0 || height == 0) {
            client.videoWidth = 1280;
            client.videoHeight = 720;
        }
        if (client.videoFps == 0) {
            client.videoFps = 30;
        }
        Logging.d(TAG, "Capturing format: " + client.videoWidth + "x" + client.videoHeight + "@" + client.videoFps);
        MediaConstraints constraints = client.audioConstraints = new MediaConstraints();
        // When audio processing is disabled, echo cancellation, gain control, high-pass filtering
        // and noise suppression are all turned off as mandatory constraints.
        if (client.config.disableAudioProcessing) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            client.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            client.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            client.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        client.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "1000"));
        client.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "1000"));
        client.audioConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        if (client.config.levelControl) {
            client.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
        }
        client.sdpConstraints = new MediaConstraints();
        client.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // OfferToReceiveVideo follows videoCallEnabled, so audio-only sessions do not ask for
        // remote video.
        if (client.videoCallEnabled) {
            client.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            client.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
        client.sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        client.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "1000"));
        client.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "1000"));
        if (client.callSettings.sessionId == 2) {
            client.sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        } else {
            client.sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        }
    }

    /**
     * Adds each queued candidate to the active connection, then nulls the list so a second call
     * does nothing. While the list is non-null, activeConnection must be non-null.
     */
    public static void drainCandidates(PeerConnectionClient client) {
        if (client.queuedIceCandidates != null) {
            for (IceCandidate candidate : client.queuedIceCandidates) {
                client.activeConnection.addIceCandidate(candidate);
            }
            client.queuedIceCandidates = null;
        }
    }

    /**
     * Builds a connection with a local stream. It becomes activeConnection when none exists;
     * otherwise it becomes standbyConnection, and an outgoing call (callType 1) is then swapped in
     * front. It requires start to have built the factory, and the connection is rejected after
     * close.
     */
    public static void createPeerConnection(PeerConnectionClient client, int callType, List iceServers, boolean videoEnabled,
                                            boolean enableDtls) {
        if (client.factory != null && !client.isClosed) {
            // Every call starts a fresh, empty candidate queue, dropping any candidates not yet
            // drained.
            client.queuedIceCandidates = new ArrayList<>();
            PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
            client.rtcConfig = configuration;
            // TCP candidates are allowed, bundling is MAXCOMPAT, RTCP mux is negotiated,
            // candidates are gathered once, and certificates use ECDSA keys.
            configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
            configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
            configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
            configuration.keyType = PeerConnection.KeyType.ECDSA;
            // DTLS-SRTP is enabled unless the parameters disable encryption.
            configuration.enableDtlsSrtp = !client.config.disableEncryption;
            // Maps the call type to a call state: 0 gives SENDING_ANSWER, 2 gives PUSH, and any
            // other value, such as 1, gives SENDING_OFFER.
            PeerConnection.CallState state = callType != 0
                    ? callType != 2 ? PeerConnection.CallState.SENDING_OFFER : PeerConnection.CallState.PUSH
                    : PeerConnection.CallState.SENDING_ANSWER;
            if (client.activeConnection != null) {
                client.standbyConnection = client.factory.createPeerConnection(client.rtcConfig,
                        client.createMediaConstraints(true, videoEnabled), client.new PeerConnectionObserver(),
                        client.new SdpObserverImpl(), state, enableDtls, null);
                MediaStream stream = client.factory.createLocalMediaStream("ARDAMS1");
                // On the standby path, video is added only for call types 1 and 2, so an incoming
                // answer (type 0) starts audio-only.
                if (videoEnabled && (callType == 1 || callType == 2)) {
                    stream.addTrack(client.createLocalVideoTrack(client.videoCapturer));
                }
                // Reuses the audio track of the first connection instead of creating a new source,
                // so localAudioTrack must already exist.
                stream.addTrack(client.localAudioTrack);
                client.standbyConnection.addStream(stream);
                // For an outgoing call the new connection becomes active and the existing call
                // moves to standby.
                if (callType == 1) {
                    client.swapConnections();
                }
            } else {
                client.activeConnection = client.factory.createPeerConnection(client.rtcConfig,
                        client.createMediaConstraints(true, videoEnabled), client.new PeerConnectionObserver(),
                        client.new SdpObserverImpl(), state, enableDtls, null);
                MediaStream stream = client.factory.createLocalMediaStream("ARDAMS");
                if (videoEnabled) {
                    stream.addTrack(client.createLocalVideoTrack(client.videoCapturer));
                }
                // Creates a fresh audio source and track, replacing the localAudioTrack field that
                // later standby connections reuse.
                stream.addTrack(client.createLocalAudioTrack());
                client.activeConnection.addStream(stream);
                // Data channel options are copied one to one from DataChannelParameters.
                if (client.dataChannelEnabled) {
                    DataChannel.Init init = new DataChannel.Init();
                    DataChannelParameters parameters = client.config.dataChannelParameters;
                    init.ordered = parameters.ordered;
                    init.negotiated = parameters.negotiated;
                    init.maxRetransmits = parameters.maxRetransmits;
                    init.maxRetransmitTimeMs = parameters.maxRetransmitTimeMs;
                    init.id = parameters.id;
                    init.protocol = parameters.protocol;
                    client.dataChannel = client.activeConnection.createDataChannel("ApprtcDemo data", init);
                }
                Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
                if (client.config.enableAecDump) {
                    try {
                        // Opened read-write, created and truncated.
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory()
                                .getPath() + File.separator + "Download/audio.aecdump"), 1006632960);
                        // detachFd hands the descriptor to native code; -1 imposes no size limit
                        // on the dump.
                        client.factory.startAecDump(descriptor.detachFd(), -1);
                    } catch (IOException e) {
                        Log.e(TAG, "Can not open aecdump file", e);
                    }
                }
                // new Handler() binds to the calling thread's Looper, so this branch needs a
                // thread that has one.
                if (client.pendingOffer) {
                    client.pendingOffer = false;
                    Log.e(TAG, "Start create offer");
                    new Handler().postDelayed(new CreateOfferTask(client, true, false), 100L);
                }
            }
        } else {
            Log.e(TAG, "Peerconnection factory is not created");
        }
    }

    /**
     * Logs at once, then posts ErrorReportTask to the task queue so the error is handled in order
     * with other queued work.
     */
    public static void reportError(PeerConnectionClient client, String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        client.taskQueue.execute(new ErrorReportTask(client, errorMessage));
    }

    /**
     * Moves every payload type whose rtpmap names the codec to the front of the first audio or
     * video m-line. For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with "a=rtpmap:98
     * H264/90000" and codec H264 becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97". On any mismatch
     * the input is returned unchanged.
     */
    public static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // Splitting on CRLF means the lines hold no trailing CR, although the regex still allows
        // one.
        final String[] lines = sdpDescription.split("\r\n");
        final String mLineSearch = (isAudio ? "m=audio " : "m=video ");
        int mLineIndex = -1;
        String codecRtpMap = null;

        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^" + "a=rtpmap:" + "(\\d+) " + codec + "(/\\d+)+[\r]?$";
        final Pattern codecPattern = Pattern.compile(regex);

        // Only the first m-line of the requested kind is rewritten.
        for (int i = 0; i < lines.length; i++) {
            // Find m line for audio/video
            if (lines[i].startsWith(mLineSearch)) {
                mLineIndex = i;
                break;
            }
        }

        if (mLineIndex == -1) {
            Log.w(TAG, "No mediaDescription line, so can't prefer " + codec);
            return sdpDescription;
        }

        final ArrayList<String> payloadTypes = new ArrayList<>();
        for (String line : lines) {
            Matcher codecMatcher = codecPattern.matcher(line);
            if (codecMatcher.matches()) {
                payloadTypes.add(codecMatcher.group(1));
            }
        }

        if (payloadTypes.isEmpty()) {
            Log.w(TAG, "No payload types with name " + codec);
            return sdpDescription;
        }
        final String codecPayloadTypes = lines[mLineIndex];

        final List<String> origLineParts = Arrays.asList(codecPayloadTypes.split(" "));

        // A valid m-line needs media, port and protocol plus at least one payload type, that is,
        // more than three space-separated parts.
        if (origLineParts.size() <= 3) {
            Log.e(TAG, "Wrong SDP media description format: " + codecPayloadTypes);
            codecRtpMap = null;
        } else {
            final List<String> header = origLineParts.subList(0, 3);
            // Copied into an ArrayList because a subList of Arrays.asList is fixed-size and
            // removeAll would throw when it removes an entry.
            final List<String> unpreferredPayloadTypes = new ArrayList<>(origLineParts.subList(3, origLineParts.size()));
            // Drops the preferred types from the remainder, so each payload type appears once in
            // the new line.
            unpreferredPayloadTypes.removeAll(payloadTypes);

            final List<String> newLineParts = new ArrayList<>();
            newLineParts.addAll(header);
            newLineParts.addAll(payloadTypes);
            newLineParts.addAll(unpreferredPayloadTypes);
            codecRtpMap = joinWithSeparator(newLineParts, " ", false);
        }
        if (codecRtpMap != null) {
            final String orig = lines[mLineIndex];
            lines[mLineIndex] = codecRtpMap;
            // Rejoined with a trailing CRLF, so the result always ends in CRLF even if the input
            // did not.
            final String newSdpDescription = joinWithSeparator(Arrays.asList(lines), "\r\n", true);
            return newSdpDescription;
        }
        return sdpDescription;
    }

    /**
     * Answers the call matched by callId. It first adds or removes the local video track so the
     * first stream matches videoEnabled, then answers according to signaling and call state.
     * getConnectionForCall may assign callId to an unassigned connection, and its result is used
     * without a null check, so callId must match one of the two connections.
     */
    public static void createAnswer(PeerConnectionClient client, int callId, boolean videoEnabled) {
        if (client.activeConnection != null && !client.isClosed) {
            PeerConnection connection = client.getConnectionForCall(callId);
            PeerConnection.SignalingState state = connection.signalingState();
            MediaStream firstStream = connection.getFirstStream();
            if (firstStream != null) {
                if (videoEnabled) {
                    if (!firstStream.hasVideoTrack()) {
                        firstStream.addTrack(client.createLocalVideoTrack(client.videoCapturer));
                    }
                } else if (firstStream.hasVideoTrack()) {
                    firstStream.removeTrack(client.localVideoTrack);
                }
            }
            // A remote offer is answered locally; the gathering state is reset so that
            // onSetSuccess waits for a fresh COMPLETE.
            if (PeerConnection.SignalingState.HAVE_REMOTE_OFFER.equals(state)) {
                client.iceGatheringState = PeerConnection.IceGatheringState.NEW;
                connection.createAnswer(client.createMediaConstraints(true, videoEnabled));
            } else if (connection.getCallState() == PeerConnection.CallState.PUSH) {
                SipRTCClient sipClient = ((CallActivity) client.events).sipClient;
                if (sipClient != null) {
                    sipClient.answerCall(callId, videoEnabled);
                }
            } else {
                Log.w(TAG, "cannot answer without remote offer. Current state:" + state);
            }
        }
    }

    /**
     * Closes the connection that carries callId and reports it. When it was the only call,
     * teardown is complete and returns early. When a standby call exists, setLocalHold promotes
     * it.
     */
    public static void closeCall(PeerConnectionClient client, int callId) {
        // An unassigned connection first adopts callId, so it is closed here as well.
        client.assignCallId(callId);
        PeerConnection connection = client.activeConnection;
        if (connection != null && connection.getCallId() == callId) {
            // With no second call, everything is torn down and onChannelClosed fires at once.
            if (client.standbyConnection == null) {
                client.activeConnection.dispose();
                client.activeConnection = null;
                ((CallActivity) client.events).onConnectionClosed(callId);
                if (client.surfaceTextureHelper != null) {
                    client.surfaceTextureHelper.dispose();
                    client.surfaceTextureHelper = null;
                }
                client.events.onChannelClosed();
                client.taskQueue.notifyEvent("CALL_DISCONNECT");
                return;
            }
            client.closeConnection(client.activeConnection, callId);
            client.activeConnection = null;
            if (client.standbyConnection != null) {
                // activeConnection is now null, so setLocalHold takes its second branch: it swaps
                // the standby in and reports onCallSwitched with that call's id. standbyConnection
                // is then null, so the check below is skipped.
                client.setLocalHold(true);
            }
        }
        PeerConnection standby = client.standbyConnection;
        if (standby != null && standby.getCallId() == callId) {
            client.closeConnection(client.standbyConnection, callId);
            client.standbyConnection = null;
        }
        SurfaceTextureHelper helper = client.surfaceTextureHelper;
        if (helper != null) {
            helper.dispose();
            client.surfaceTextureHelper = null;
        }
        // onChannelClosed fires only when no connection remains.
        if (client.activeConnection == null && client.standbyConnection == null) {
            client.events.onChannelClosed();
        }
        client.taskQueue.notifyEvent("CALL_DISCONNECT");
    }

    /**
     * Joins items with the separator and optionally appends one more. For example, ["a","b"] with
     * " " and true gives "a b ". No items give "" even when terminateWithSeparator is true.
     */
    public static String joinWithSeparator(Iterable<? extends CharSequence> iterable, String separator,
                                           boolean terminateWithSeparator) {
        final Iterator<? extends CharSequence> iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(iterator.next());
        while (iterator.hasNext()) {
            stringBuilder.append(separator).append(iterator.next());
        }
        if (terminateWithSeparator) {
            stringBuilder.append(separator);
        }
        return stringBuilder.toString();
    }

    /**
     * Exchanges the two calls. With both connections open, the active call is put on hold first,
     * and once LOCAL_HOLD is notified the connections are swapped and the new active call resumes.
     * With no active connection, the standby is promoted: the activity is told of the switch when
     * hold is true, and the call is resumed otherwise.
     */
    public void setLocalHold(final boolean hold) {

        if (standbyConnection != null && activeConnection != null && !isClosed) {
            setCallHold(true);
            // Runs after completionTask notifies LOCAL_HOLD for the held call's local description.
            taskQueue.runOnEvent(null, PeerConnection.CallState.LOCAL_HOLD.toString(), new Runnable() {
                @Override
                public void run() {
                    swapConnections();
                    setCallHold(false);
                }
            });
        } else if (activeConnection == null) {
            swapConnections();
            if (hold) {
                final CallActivity activity = (CallActivity) events;
                final int callId = activeConnection.getCallId();
                activity.runOnUiThread(() -> activity.onCallSwitched(callId));
            } else {
                setCallHold(false);
            }
        }
    }

    /**
     * Plain exchange with no checks; either side may be null.
     */
    public final void swapConnections() {
        PeerConnection tempConnection = activeConnection;
        activeConnection = standbyConnection;
        standbyConnection = tempConnection;
    }

    /**
     * Applies a remote description. An offer builds a new standby connection in SENDING_ANSWER
     * state. An answer replaces the active connection with a fresh one that receives the modified
     * description, which is also kept in remoteSdp. Both paths need rtcConfig and the factory, and
     * the answer path needs an existing active connection with a local description.
     */
    public void processRemoteDescription(final int callId, final SessionDescriptionParser parser, final boolean isOffer) {
        SessionDescriptionParser.FilterBuilder builder = parser.getFilterBuilder();
        SessionDescription description = parser.getDescription();
        // crypto attributes are filtered out of the remote SDP whenever present.
        if (description.description.contains("a=crypto")) {
            builder.addFilterOutAttr("crypto");
        }
        // Remote SDP without candidates gets an ice-relay or ice-fake marker (chosen by the
        // account's relay setting), plus per-media credentials and host candidates.
        if (!description.description.contains("a=candidate")) {
            if (((AppSettings) VippieApplication.getAccount()).isRelayEnabled()) {
                builder.append("a=ice-relay");
            } else {
                builder.append("a=ice-fake");
            }
            if (builder.getAudioFilter() != null) {
                appendIceCandidates("audio", builder.getAudioFilter(), parser.getAudioSdp().getPort(), parser.getConnection());
            }
            if (builder.getVideoFilter() != null) {
                appendIceCandidates("video", builder.getVideoFilter(), parser.getVideoSdp().getPort(), parser.getConnection());
            }
        }
        builder.build();
        if (!isOffer) {
            final SessionDescriptionParser localParser = SessionDescriptionParser.parseSdp(this.activeConnection.getLocalDescription().description);
            localParser.setType(SessionDescription.Type.OFFER);
            final SessionDescriptionParser.FilterBuilder localFilterBuilder = localParser.getFilterBuilder();
            final SessionDescription desc = localParser.getDescription();
            if (desc.description.contains("a=fingerprint")) {
                localFilterBuilder.addFilterOutAttr("fingerprint");
            }
            localFilterBuilder.build();
            // The local stream is removed before dispose so its tracks are detached from the old
            // connection.
            if (this.activeConnection.hasAnyStreams()) {
                this.activeConnection.removeStream(this.activeConnection.getFirstStream());
            }
            this.activeConnection.dispose();
        }
        // True exactly when the remote SDP has no a=fingerprint line; the same flag goes to
        // createPeerConnection and setRemoteDescription.
        final boolean enableDtls = !description.description.contains("a=fingerprint");
        if (isOffer) {
            this.standbyConnection = this.factory.createPeerConnection(this.rtcConfig, this.createMediaConstraints(true, this.callSettings.videoEnabled), new PeerConnectionObserver(), new SdpObserverImpl(), PeerConnection.CallState.SENDING_ANSWER, enableDtls, null);
            final MediaStream stream = this.factory.createLocalMediaStream("ARDAMS");
            if (this.callSettings.videoEnabled) {
                stream.addTrack(this.createLocalVideoTrack(this.videoCapturer));
            }
            this.offering = false;
            stream.addTrack(this.createLocalAudioTrack());
            this.standbyConnection.addStream(stream);
            // assignCallId gives the id to whichever connection still has -1, checking the active
            // one first.
            this.assignCallId(callId);
            this.iceGatheringState = PeerConnection.IceGatheringState.NEW;
            this.waitingForRemote = false;
            this.standbyConnection.setRemoteDescription(parser.getDescription(), enableDtls);
        } else {
            // Replaces the disposed connection; the new one keeps the SENDING_ANSWER state.
            this.activeConnection = this.factory.createPeerConnection(this.rtcConfig, this.createMediaConstraints(true, this.callSettings.videoEnabled), new PeerConnectionObserver(), new SdpObserverImpl(), PeerConnection.CallState.SENDING_ANSWER, enableDtls, null);
            final MediaStream stream = this.factory.createLocalMediaStream("ARDAMS");
            if (this.callSettings.videoEnabled) {
                stream.addTrack(this.createLocalVideoTrack(this.videoCapturer));
            }
            this.offering = false;
            stream.addTrack(this.createLocalAudioTrack());
            this.activeConnection.addStream(stream);
            this.assignCallId(callId);
            this.iceGatheringState = PeerConnection.IceGatheringState.NEW;
            this.remoteSdp = parser.getModifiedDescription();
            this.waitingForRemote = false;
            this.activeConnection.setRemoteDescription(this.remoteSdp, enableDtls);
        }

    }

    // Adds fixed ICE credentials and host candidates for a remote side whose SDP carries none.
    public final void appendIceCandidates(final String s, final MediaSdp.FilterBuilder filterBuilder, final int localPort, final String connection) {
        // Each media kind gets its own fixed username fragment and password.
        if ("audio".equals(s)) {
            filterBuilder.append("a=ice-ufrag:71hefSG23SxcFfJ2");
            filterBuilder.append("a=ice-pwd:AUDIO_ICE_PASSWORD");
        } else {
            filterBuilder.append("a=ice-ufrag:4zZ4zwgJneJPenyc");
            filterBuilder.append("a=ice-pwd:VIDEO_ICE_PASSWORD");
        }
        // Two host candidates: RTP (component 1) on the given port and RTCP (component 2) on the
        // next, with priority one lower. For example, port 4000 gives 4000 and 4001. Locale.US
        // keeps the numbers in ASCII digits.
        filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rtp 1 udp 2130706431 %s %d typ host", connection, localPort));
        filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rtcp 2 udp 2130706430 %s %d typ host", connection, localPort + 1));
    }

    /**
     * Gives callId to the first connection still at -1, checking active before standby. Existing
     * ids are never overwritten, and the call does nothing when neither connection is unassigned.
     */
    public final void assignCallId(final int callId) {
        if (this.activeConnection != null && this.activeConnection.getCallId() == -1) {
            this.activeConnection.setCallId(callId);
        } else if (this.standbyConnection != null && this.standbyConnection.getCallId() == -1) {
            this.standbyConnection.setCallId(callId);
        }
    }

    /**
     * Each call makes a new audio source from audioConstraints and replaces localAudioTrack;
     * setupMediaConstraints must have run.
     */
    public final AudioTrack createLocalAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(audioEnabled);
        return localAudioTrack;
    }

    /**
     * Posts CreateOfferTask 100 ms later on a Handler tied to the calling thread's Looper.
     */
    public void scheduleOffer(final boolean sendOfferCommand) {
        Log.e(TAG, "Start create offer");
        new Handler().postDelayed(new CreateOfferTask(this, sendOfferCommand, false), 100L);
    }

    /**
     * Applies audio settings through static voice engine setters, which act process-wide. It then
     * picks hardware or software codec factories and builds the factory. start calls it, and it
     * must precede any connection creation.
     */
    public final void createFactory() {
        this.isClosed = false;
        this.isacCodec = (this.config.audioCodec != null && this.config.audioCodec.equals("ISAC"));
        if (this.config.disableOpenSlEs) {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        } else {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }
        if (this.config.webrtcEchoCanceler) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }
        if (this.config.webrtcNoiseSuppressor) {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }
        // Clears any audio sample callback left from before.
        WebRtcAudioRecord.setOnAudioSamplesReady(null);
        // Audio record and playback errors are routed back to this client.
        WebRtcAudioRecord.setErrorCallback(new AudioRecordErrorCallback(this));
        WebRtcAudioTrack.setErrorCallback(new AudioTrackErrorCallback(this));
        LegacyAudioDeviceModule audioDeviceModule = new LegacyAudioDeviceModule();
        int networkIgnoreMask = 0;
        if (this.factoryOptions != null) {
            networkIgnoreMask = this.factoryOptions.networkIgnoreMask;
        }
        // H264 High profile is enabled only when the configured codec name is exactly "H264 High".
        boolean enableH264HighProfile = "H264 High".equals(this.config.videoCodec);
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        if (this.config.hardwareAcceleration) {
            encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, enableH264HighProfile);
            decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        this.factory = PeerConnectionFactory.builder()
                .setOptions(this.factoryOptions)
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        audioDeviceModule.release();
    }

    /**
     * Builds offer/answer constraints per call. For example, (true, false) gives
     * OfferToReceiveAudio "true", OfferToReceiveVideo "false" and an optional DtlsSrtpKeyAgreement
     * "true". It needs callSettings set.
     */
    public final MediaConstraints createMediaConstraints(boolean wantsAudio, boolean wantsVideo) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", Boolean.toString(wantsAudio)));
        if (wantsVideo) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(true)));
        } else {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(false)));
        }
        if (callSettings.sessionId == 2) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        } else {
            constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        }
        return constraints;
    }

    /**
     * Makes a new local video track. When a capturer is already held, it is stopped and replaced
     * by a fresh one from the activity, and that fresh one is used instead of the argument. Each
     * call replaces the SurfaceTextureHelper, video source and localVideoTrack.
     */
    public final VideoTrack createLocalVideoTrack(VideoCapturer capturer) {
        if (videoCapturer != null) {
            // Stop failures are printed and ignored so that track creation continues.
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoCapturer = ((CallActivity) events).createVideoCapturer();
            capturer = videoCapturer;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        // The screencast flag follows the capturer; with no capturer the source is created as a
        // camera source.
        videoSource = factory.createVideoSource(capturer != null && capturer.isScreencast());
        if (capturer != null) {
            capturer.initialize(surfaceTextureHelper, appContext,
                    videoSource.getCapturerObserver());
            // Capture uses the size and rate resolved in setupMediaConstraints.
            capturer.startCapture(videoWidth, videoHeight, videoFps);
        }

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(localVideoEnabled);
        localVideoTrack.addSink(localSink);
        return localVideoTrack;
    }

    /**
     * Removes the first local stream before dispose, then reports the closed call id to the
     * activity.
     */
    public final void closeConnection(PeerConnection connection, final int analystCallId) {
        if (connection.hasAnyStreams()) {
            connection.removeStream(connection.getFirstStream());
        }
        connection.dispose();
        ((CallActivity) events).onConnectionClosed(analystCallId);
    }

    /**
     * Returns -1 without an active connection, the same value used for an unassigned call id.
     */
    public int getCallId() {
        if (activeConnection != null) {
            return activeConnection.getCallId();
        }
        return -1;
    }

    /**
     * Assigns first, so an unassigned connection adopts callId before matching; the active
     * connection wins over the standby. For example, active 5 and standby -1 with callId 7 make
     * the standby 7 and return it. Returns null when neither connection matches.
     */
    public final PeerConnection getConnectionForCall(int callId) {
        assignCallId(callId);
        if (activeConnection != null && activeConnection.getCallId() == callId) {
            return activeConnection;
        }
        if (standbyConnection != null && standbyConnection.getCallId() == callId) {
            return standbyConnection;
        }
        return null;
    }

    /**
     * Marks the active call as LOCAL_HOLD whether holding or resuming. Holding schedules an offer
     * with a false send flag and holds the stream after LOCAL_HOLD is notified. Resuming releases
     * the stream at once and schedules an offer with a true send flag.
     */
    public void setCallHold(boolean isHold) {
        if (this.activeConnection != null) {
            this.activeConnection.setCallState(PeerConnection.CallState.LOCAL_HOLD);
            if (isHold) {
                this.scheduleOffer(false);
                taskQueue.runOnEvent(null, PeerConnection.CallState.LOCAL_HOLD.toString(), new Runnable() {
                    @Override
                    public void run() {
                        activeConnection.holdStream(true);
                    }
                });
            } else {
                this.activeConnection.holdStream(false);
                this.scheduleOffer(true);
            }
        }

    }

    /**
     * After 500 ms on the queue, marks the active call SENDING_REINVITE and schedules an offer
     * with the send flag set. Nothing is queued when there is no connection or after close.
     */
    public void scheduleReinvite(final boolean videoEnabled) {
        if (activeConnection != null && !isClosed) {
            taskQueue.postDelayed(500L, new Runnable() {
                @Override
                public void run() {
                    activeConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
                    if (videoEnabled) {
                        scheduleOffer(true);
                    } else {
                        scheduleOffer(true);
                    }
                }
            });
        }
    }

    /**
     * Applies the stored remoteSdp again to the active call's connection, then schedules a
     * reinvite. remoteSdp must have been stored by processRemoteDescription.
     */
    public void applyRemoteAnswer() {
        waitingForRemote = false;
        PeerConnection connection = getConnectionForCall(getCallId());
        connection.setRemoteDescription(this.remoteSdp, true);
        scheduleReinvite(true);
    }

    public void start() {
        createFactory();
    }

    /**
     * Registers task to run under the event name given.
     */
    public void postTask(String name, Runnable task) {
        this.taskQueue.runOnEvent(null, name, task);
    }

    /**
     * One instance per connection; the connection is injected through setPeerConnection. It
     * rewrites and sets local descriptions and defers completion work until ICE gathering is
     * complete.
     */
    public class SdpObserverImpl implements SdpObserver {
        public PeerConnection peerConnection;
        // Runs once a description has been applied and ICE gathering is complete.
        public Runnable completionTask = new Runnable() {
            @Override
            public void run() {
                if (!isClosed) {
                    PeerConnection connection = peerConnection;
                    if (connection != null && !PeerConnection.CallState.CLOSED.equals(connection.getCallState())) {
                        // Right after a local description is set, the call state, id and local SDP
                        // are handed to the activity on its UI thread.
                        if (waitingForRemote) {
                            final int callId = peerConnection.getCallId();
                            final PeerConnection.CallState callState = peerConnection.getCallState();
                            final SessionDescription description = peerConnection.getLocalDescription();
                            final CallActivity activity = (CallActivity) events;
                            activity.runOnUiThread(() -> activity.onLocalDescriptionSet(callState, callId, description));
                        }
                        if (waitingForRemote) {
                            // Candidate draining always targets activeConnection and waits until
                            // its opposite description exists.
                            if (activeConnection.getRemoteDescription() != null) {
                                drainCandidates(PeerConnectionClient.this);
                            }
                        } else {
                            if (activeConnection.getLocalDescription() != null) {
                                drainCandidates(PeerConnectionClient.this);
                            }
                            if (peerConnection.getCallState() == PeerConnection.CallState.LOCAL_HOLD) {
                                // Releases tasks registered under LOCAL_HOLD by setCallHold and
                                // setLocalHold.
                                taskQueue.notifyEvent("LOCAL_HOLD");
                            }
                        }
                    }
                }
            }
        };

        public SdpObserverImpl() {}

        /**
         * Lets onIceGatheringChange schedule this observer's completion task.
         */
        @Override
        public Runnable getRunnable() {
            return completionTask;
        }

        @Override
        public void onCreateFailure(String error) {
            reportError(PeerConnectionClient.this, "createSDP error: " + error);
        }

        /**
         * Rewrites the created SDP on the task queue and sets it as the local description. It is
         * skipped after close or once the connection's call state is CLOSED.
         */
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "onCreateSuccess");
                    PeerConnection connection = peerConnection;
                    if (connection != null && !isClosed && !PeerConnection.CallState.CLOSED.equals(connection.getCallState())) {
                        String description = sdp.description;
                        // Codec preference runs audio first, then video; opus is moved forward
                        // only when isacCodec is set.
                        String sdpDescription = preferCodec(isacCodec ? preferCodec(description, "opus", true) : description,
                                videoCodec, false);
                        localDescription = new SessionDescription(sdp.type, sdpDescription);
                        sdp.description = sdpDescription;
                        // An answer whose video m-line has port 0 marks remote video as disabled.
                        if (SessionDescription.Type.ANSWER.equals(sdp.type)) {
                            SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp.description);
                            if (parser.getVideoSdp() != null && parser.getVideoSdp().getPort() == 0) {
                                remoteVideoDisabled = true;
                            }
                        } else if (SessionDescription.Type.OFFER.equals(sdp.type) && peerConnection.isDisableEncrypter()) {
                            SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp.description);
                            SessionDescriptionParser.FilterBuilder filterBuilder = parser.getFilterBuilder();
                            if (filterBuilder.getAudioFilter() != null) {
                                filterBuilder.getAudioFilter().addFilterOutAttr("fingerprint");
                            }
                            if (filterBuilder.getVideoFilter() != null) {
                                filterBuilder.getVideoFilter().addFilterOutAttr("fingerprint");
                            }
                            filterBuilder.build();
                            sdp.description = parser.getModifiedDescription().description;
                        }
                        // Strip telephone-event lines from the local SDP.
                        Matcher matcher = Pattern.compile("\r\n(.*)telephone-event(.*)\r\n").matcher(sdp.description);
                        while (matcher.find()) {
                            String line = matcher.group(0);
                            sdp.description = sdp.description.replaceFirst(line.replaceFirst("\r\n", ""), "");
                        }
                        offering = false;
                        if (peerConnection != null && !isClosed) {
                            // Set before setLocalDescription so completionTask reports this local
                            // description once it runs.
                            waitingForRemote = true;
                            peerConnection.setLocalDescription(sdp);
                        }
                    }
                }
            });
        }

        @Override
        public void onSetFailure(String error) {
            reportError(PeerConnectionClient.this, "setSDP error: " + error);
        }

        /**
         * Runs completionTask now if gathering is already complete; otherwise registers it under
         * the COMPLETE event name.
         */
        @Override
        public void onSetSuccess() {
            if (PeerConnection.IceGatheringState.COMPLETE.equals(iceGatheringState)) {
                taskQueue.execute(completionTask);
            } else {
                taskQueue.runOnEvent(null, PeerConnection.IceGatheringState.COMPLETE.toString(), completionTask);
            }
        }

        @Override
        public void setPeerConnection(PeerConnection peerConnection) {
            this.peerConnection = peerConnection;
        }
    }

    /**
     * Per-connection callbacks. Most handlers move their work onto the task queue; onAddTrack,
     * onIceGatheringChange and onSignalingChange run on the callback thread.
     */
    public class PeerConnectionObserver implements PeerConnection.Observer {
        public PeerConnection peerConnection;

        public PeerConnectionObserver() {}

        /**
         * Accepts remote streams with at most one audio and one video track. A single video track
         * is enabled per localVideoEnabled and fed to every remote sink; any other stream is
         * reported as an error. Ignored without an active connection or after close.
         */
        @Override
        public void onAddStream(final MediaStream stream) {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    if (activeConnection != null && !isClosed) {
                        if (stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1) {
                            if (stream.videoTracks.size() == 1) {
                                remoteVideoTrack = stream.videoTracks.get(0);
                                remoteVideoTrack.setEnabled(localVideoEnabled);
                                for (VideoSink sink : remoteSinks) {
                                    remoteVideoTrack.addSink(sink);
                                }
                            }
                            return;
                        }
                        reportError(PeerConnectionClient.this, "Weird-looking stream: " + stream);
                    }
                }
            });
        }

        /**
         * Same stream check as onAddStream, applied immediately on the callback thread to the
         * first stream, so at least one stream is required.
         */
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            MediaStream stream = streams[0];
            if (stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1) {
                if (stream.videoTracks.size() == 1) {
                    remoteVideoTrack = stream.videoTracks.get(0);
                    remoteVideoTrack.setEnabled(localVideoEnabled);
                    for (VideoSink sink : remoteSinks) {
                        remoteVideoTrack.addSink(sink);
                    }
                }
                return;
            }
            reportError(PeerConnectionClient.this, "Weird-looking stream: " + stream);
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            channel.label();
            // Channels opened by the remote side are ignored unless data channels are enabled.
            if (!dataChannelEnabled) {
                return;
            }
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    // Binary messages are dropped; text payloads are copied into an array sized by
                    // the buffer's capacity.
                    if (buffer.binary) {
                        return;
                    }
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.capacity()];
                    data.get(bytes);
                }

                @Override
                public void onStateChange() {
                }
            });
        }

        /**
         * Gathered candidates are only logged here; the far end gets the local description that
         * completionTask reads after gathering completes.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    Log.e("TESTY", "candydat " + candidate.toString());
                }
            });
        }

        /**
         * Forwards removed candidates to the activity's UI thread through
         * IceCandidatesRemovedTask.
         */
        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    CallActivity activity = (CallActivity) events;
                    activity.runOnUiThread(new IceCandidatesRemovedTask(activity, candidates));
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // On CONNECTED, reports true only when the active connection's first local
                    // stream has a video track and that track is enabled.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        PeerConnection connection = activeConnection;
                        MediaStream firstStream;
                        boolean enabled;
                        if (connection != null && (firstStream = connection.getFirstStream()) != null && firstStream.hasVideoTrack()) {
                            enabled = firstStream.getVideoTrack().enabled();
                        } else {
                            enabled = false;
                        }
                        events.onVideoStateChanged(enabled);
                    } else if (newState != PeerConnection.IceConnectionState.DISCONNECTED
                            && newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError(PeerConnectionClient.this, "ICE connection failed.");
                        scheduleReinvite(true);
                    }
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Recorded so onSetSuccess knows whether gathering already finished.
            iceGatheringState = state;
            if (state.equals(PeerConnection.IceGatheringState.COMPLETE)) {
                // Posts, 500 ms later under the name "found", the completion task of the SDP
                // observer on the connection that matches the active call id.
                taskQueue.postDelayedNamed("found", 500L, getConnectionForCall(getCallId()).sdpObserver.getRunnable());
            }
        }

        /**
         * Drops the reference to the remote video track on the task queue.
         */
        @Override
        public void onRemoveStream(MediaStream stream) {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    remoteVideoTrack = null;
                }
            });
        }

        /**
         * CLOSED marks the call state CLOSED, which stops onCreateSuccess and completionTask.
         * Otherwise, once a local description exists, STABLE reports the audio direction of the
         * local SDP: sendrecv gives (true, id, false, false), sendonly gives (true, id, true,
         * false), recvonly gives (true, id, false, true), and any other direction reports nothing.
         * Non-stable states report (false, id, false, false).
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            if (PeerConnection.SignalingState.CLOSED.equals(state)) {
                peerConnection.setCallState(PeerConnection.CallState.CLOSED);
                return;
            }
            if (peerConnection.getLocalDescription() != null) {
                SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(peerConnection.getLocalDescription().description);
                if (PeerConnection.SignalingState.STABLE.equals(state)) {
                    if (MediaSdp.MediaState.SENDRECV.equals(parser.getAudioSdp().getMediaState())) {
                        int callId = peerConnection.getCallId();
                        ((CallActivity) events).onMediaStateChanged(true, callId, false, false);
                    } else if (MediaSdp.MediaState.SENDONLY.equals(parser.getAudioSdp().getMediaState())) {
                        int callId = peerConnection.getCallId();
                        ((CallActivity) events).onMediaStateChanged(true, callId, true, false);
                    } else if (MediaSdp.MediaState.RECVONLY.equals(parser.getAudioSdp().getMediaState())) {
                        int callId = peerConnection.getCallId();
                        ((CallActivity) events).onMediaStateChanged(true, callId, false, true);
                    }
                } else {
                    int callId = peerConnection.getCallId();
                    ((CallActivity) events).onMediaStateChanged(false, callId, false, false);
                }
            }
        }

        @Override
        public void setPeerConnection(PeerConnection peerConnection) {
            this.peerConnection = peerConnection;
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {}

        /**
         * Renegotiation is not driven from here; offers come from scheduleOffer.
         */
        @Override
        public void onRenegotiationNeeded() {}
    }

    /**
     * Each run requests stats, then posts a new instance one second later under its class's simple
     * name, giving a loop that repeats every second with no stop condition of its own.
     */
    public class StatsRunnable implements Runnable {
        @Override
        public void run() {
            PeerConnectionClient.requestStats(PeerConnectionClient.this);
            PeerConnectionClient.this.taskQueue.postDelayedNamed(StatsRunnable.class.getSimpleName(), 1000L, new StatsRunnable());
        }
    }

    /**
     * Callbacks needed by this client; most other notifications go through a CallActivity cast of
     * the events object.
     */
    public interface CallEvents {
        void onChannelClosed();

        void onVideoStateChanged(boolean enabled);
    }

    /**
     * Immutable call options, read by the constructor, createFactory, setupMediaConstraints and
     * createPeerConnection.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCall;
        public final boolean disableEncryption;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final String videoCodec;
        public final boolean flexFec;
        public final boolean hardwareAcceleration;
        public final String audioCodec;
        public final boolean disableAudioProcessing;
        public final boolean enableAecDump;
        public final boolean disableOpenSlEs;
        public final boolean webrtcEchoCanceler;
        public final boolean webrtcNoiseSuppressor;
        public final boolean levelControl;
        public final boolean minimizeResampling;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCall, boolean disableEncryption, boolean listStereo, int videoWidth,
                                        int videoHeight, int videoFps, int maxVideoBitrate, String videoCodec, boolean hardwareAcceleration,
                                        boolean flexFec, int audioStartBitrate, boolean disableAudioProcessing, boolean enableAecDump,
                                        boolean disableOpenSlEs, boolean webrtcEchoCanceler, boolean levelControl, boolean webrtcNoiseSuppressor,
                                        boolean minimizeResampling, DataChannelParameters dataChannelParameters) {
            this.videoCall = videoCall;
            this.disableEncryption = disableEncryption;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoCodec = videoCodec;
            this.flexFec = flexFec;
            this.hardwareAcceleration = hardwareAcceleration;
            // Fixed to opus whatever the caller passes, so isacCodec in createFactory is false for
            // these parameters.
            this.audioCodec = "opus";
            this.disableAudioProcessing = disableAudioProcessing;
            this.enableAecDump = enableAecDump;
            this.disableOpenSlEs = disableOpenSlEs;
            this.webrtcEchoCanceler = webrtcEchoCanceler;
            this.webrtcNoiseSuppressor = webrtcNoiseSuppressor;
            // Always false here, so setupMediaConstraints never adds levelControl.
            this.levelControl = false;
            this.minimizeResampling = minimizeResampling;
            this.dataChannelParameters = dataChannelParameters;
            MediaCodecVideoEncoder.isVp8HwSupported();
        }
    }

    /**
     * Data channel options, copied field for field into DataChannel.Init by createPeerConnection.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }
}

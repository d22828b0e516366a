/*
 * Applies a parsed remote SDP to one call's peer connection and carries out the follow-up steps.
 * An offer whose audio fingerprint differs from the current remote description goes to the
 * activity on the UI thread as a new session. Otherwise the SDP is filtered for crypto lines, ICE
 * markers and candidates. When the remote side drops a fingerprint the local side had, the
 * connection may be rebuilt with a fingerprint-free local offer. In the normal path the remote
 * description is set, re-invites or an ICE-restart answer may follow, and the video state is
 * reported. Flags are shared with the owning client: offering, counter, waitingForRemote,
 * remoteSdp and activeConnection.
 */
package app.calling.rtc;

import android.util.Log;

import app.settings.callbacks.AppSettings;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaSdp;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;

public class RemoteSdpHandler implements Runnable {
    /**
     * Client whose connection and shared flags this run reads and rewrites; its events object is
     * cast to CallActivity.
     */
    public final PeerConnectionClient owner;
    public final int callId;
    /**
     * When true and the incoming SDP is an offer, run creates an answer.
     */
    public final boolean isInitiator;
    /**
     * Parsed incoming SDP; its filter builder is edited in place and its modified description
     * becomes the remote SDP.
     */
    public final SessionDescriptionParser sdpParser;

    public RemoteSdpHandler(PeerConnectionClient owner, SessionDescriptionParser parser, int callId, boolean isInitiator) {
        this.owner = owner;
        this.sdpParser = parser;
        this.callId = callId;
        this.isInitiator = isInitiator;
    }

    public void run() {
        Log.e("TESTY", "setRemoteDescription peerconnectionclient " + this.sdpParser.getType() + "\n " + this.sdpParser.getDescription().description);
        PeerConnection activeConnection = this.owner.getConnectionForCall(this.callId);
        // A call with no connection in the owner is dropped without action.
        if (activeConnection == null) {
            return;
        }
        int callId = this.callId;
        SessionDescriptionParser parser = this.sdpParser;
        SessionDescription description = activeConnection.getRemoteDescription();
        boolean isNewSdpSession = false;
        // The new-session check needs an existing remote description, so the first SDP of a call
        // skips it.
        if (description != null) {
            String currentFingerprint = "";
            MediaSdp currentAudioSdp = SessionDescriptionParser.parseSdp(description.description).getAudioSdp();
            if (currentAudioSdp != null) {
                currentFingerprint = currentAudioSdp.getFingerprint();
            }
            // For example, an offer with a changed audio fingerprint is treated as new, while an
            // answer with a changed fingerprint goes on through the normal path.
            MediaSdp incomingAudioSdp = parser.getAudioSdp();
            // an offer with another audio fingerprint starts a new session
            if (!currentFingerprint.equals(incomingAudioSdp != null ? incomingAudioSdp.getFingerprint() : "") && parser.getType() == SessionDescription.Type.OFFER) {
                parser.getDescription();
                // The same parser is posted to handleNewSdpSession, and this run returns right
                // after without applying the SDP.
                CallActivity activity = (CallActivity) this.owner.events;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.handleNewSdpSession(callId, parser);
                    }
                });
                isNewSdpSession = true;
            }
        }
        if (isNewSdpSession) {
            Log.e("TESTY", "setRemoteDescription isNewSdpSession");
            return;
        }
        // Filter edits collected here take effect at filterBuilder.build() below, before the
        // modified description is read.
        SessionDescriptionParser.FilterBuilder filterBuilder = this.sdpParser.getFilterBuilder();
        description = this.sdpParser.getDescription();
        // Crypto attributes are filtered out of the remote SDP.
        if (description.description.contains("a=crypto")) {
            filterBuilder.addFilterOutAttr("crypto");
        }
        // An SDP without candidate lines gets a relay or fake ICE marker, chosen by the account's
        // ICE relay setting. ICE candidates are then appended for each present audio or video
        // filter, using that media's port and the connection line.
        if (!description.description.contains("a=candidate")) {
            if (((AppSettings) VippieApplication.getAccount()).isIceRelay()) {
                filterBuilder.append("a=ice-relay");
            } else {
                filterBuilder.append("a=ice-fake");
            }
            if (filterBuilder.getAudioFilter() != null) {
                this.owner.appendIceCandidates("audio", filterBuilder.getAudioFilter(), this.sdpParser.getAudioSdp().getPort(), this.sdpParser.getConnection());
            }
            if (filterBuilder.getVideoFilter() != null) {
                this.owner.appendIceCandidates("video", filterBuilder.getVideoFilter(), this.sdpParser.getVideoSdp().getPort(), this.sdpParser.getConnection());
            }
            // With sessionId 2, a counter of 0 becomes 1 here. The end of this run then sets it to
            // 2 and schedules one re-invite.
            if (this.owner.callSettings.sessionId == 2) {
                if (this.owner.counter == 0) {
                    this.owner.counter = 1;
                }
            }
        }
        boolean withoutFingerprint;
        // A remote fingerprint clears the connection's noFingerprint parameter, and the SDP is
        // applied with withoutFingerprint false.
        if (description.description.contains("a=fingerprint")) {
            activeConnection.removeParameter("noFingerprint");
            withoutFingerprint = false;
        } else {
            SessionDescription localDescription = activeConnection.getLocalDescription();
            // offering is raised when the local SDP has a fingerprint, the remote one has none and
            // encryption is not disabled. It may also already be true before this run.
            if (localDescription != null && localDescription.description.contains("fingerprint") && !description.description.contains("fingerprint") && !activeConnection.isDisableEncrypter()) {
                this.owner.offering = true;
            }
            activeConnection.putParameter("noFingerprint", null);
            // the remote side dropped the fingerprint: rebuild the connection and offer again without one
            if (this.owner.offering && this.owner.callSettings.sessionId == 1 && !this.owner.callSettings.dtlsEnabled) {
                // Rebuild path for sessionId 1 without DTLS; the local SDP is reparsed as an offer
                // with its fingerprint filtered out.
                SessionDescriptionParser localParser = SessionDescriptionParser.parseSdp(activeConnection.getLocalDescription().description);
                localParser.setType(SessionDescription.Type.OFFER);
                SessionDescriptionParser.FilterBuilder localFilter = localParser.getFilterBuilder();
                if (localParser.getDescription().description.contains("a=fingerprint")) {
                    localFilter.addFilterOutAttr("fingerprint");
                }
                localFilter.build();
                // The old local description and the call id are saved before dispose, because the
                // new connection needs both.
                SessionDescription previousLocal = activeConnection.getLocalDescription();
                int id = this.owner.getCallId();
                // Only the first stream is removed before the old connection is disposed.
                if (activeConnection.hasAnyStreams()) {
                    activeConnection.removeStream(activeConnection.getFirstStream());
                }
                activeConnection.dispose();
                // The replacement uses the owner's config, constraints with audio and the
                // configured video flag, fresh observers and call state NOTIHNG.
                this.owner.activeConnection = this.owner.factory.createPeerConnection(this.owner.rtcConfig, this.owner.createMediaConstraints(true, this.owner.callSettings.videoEnabled), this.owner.new PeerConnectionObserver(), this.owner.new SdpObserverImpl(), PeerConnection.CallState.NOTIHNG, true, null);
                MediaStream localStream = this.owner.factory.createLocalMediaStream("ARDAMS");
                if (this.owner.callSettings.videoEnabled) {
                    localStream.addTrack(this.owner.createLocalVideoTrack(this.owner.videoCapturer));
                }
                // Clearing offering keeps the next remote SDP from repeating this rebuild unless
                // the flag is raised again.
                this.owner.offering = false;
                localStream.addTrack(this.owner.createLocalAudioTrack());
                this.owner.activeConnection.addStream(localStream);
                // The saved call id is reattached to the new connection, and ICE gathering
                // restarts from NEW.
                this.owner.assignCallId(id);
                this.owner.iceGatheringState = PeerConnection.IceGatheringState.NEW;
                localFilter.build();
                // The filtered remote SDP is stored but not applied here; waitingForRemote marks
                // it as pending.
                this.owner.remoteSdp = this.sdpParser.getModifiedDescription();
                StringBuilder sdpLog = new StringBuilder();
                sdpLog.append("Set remote SDP 1");
                sdpLog.append(this.owner.remoteSdp.type);
                sdpLog.append(" [callId:");
                sdpLog.append(id);
                sdpLog.append("] sdp:");
                sdpLog.append(this.owner.remoteSdp.description);
                sdpLog.toString();
                // The saved local SDP is reparsed as an offer and stripped of its fingerprint
                // before it becomes the new connection's local description.
                localParser = SessionDescriptionParser.parseSdp(previousLocal.description);
                localParser.setType(SessionDescription.Type.OFFER);
                localFilter = localParser.getFilterBuilder();
                if (localParser.getDescription().description.contains("a=fingerprint")) {
                    localFilter.addFilterOutAttr("fingerprint");
                }
                localFilter.build();
                this.owner.waitingForRemote = true;
                this.owner.activeConnection.setLocalDescription(localParser.getModifiedDescription());
                return;
            }
            // Rebuild path for sessionId 2 with any DTLS setting. It is the same as above, except
            // the stripped offer is taken before dispose and the new call state is PUSH.
            if (this.owner.offering && this.owner.callSettings.sessionId == 2) {
                SessionDescriptionParser localParser = SessionDescriptionParser.parseSdp(activeConnection.getLocalDescription().description);
                localParser.setType(SessionDescription.Type.OFFER);
                SessionDescriptionParser.FilterBuilder localFilter = localParser.getFilterBuilder();
                if (localParser.getDescription().description.contains("a=fingerprint")) {
                    localFilter.addFilterOutAttr("fingerprint");
                }
                localFilter.build();
                SessionDescription strippedOffer = localParser.getModifiedDescription();
                int id = this.owner.getCallId();
                if (activeConnection.hasAnyStreams()) {
                    activeConnection.removeStream(activeConnection.getFirstStream());
                }
                activeConnection.dispose();
                this.owner.activeConnection = this.owner.factory.createPeerConnection(this.owner.rtcConfig, this.owner.createMediaConstraints(true, this.owner.callSettings.videoEnabled), this.owner.new PeerConnectionObserver(), this.owner.new SdpObserverImpl(), PeerConnection.CallState.PUSH, true, null);
                MediaStream localStream = this.owner.factory.createLocalMediaStream("ARDAMS");
                if (this.owner.callSettings.videoEnabled) {
                    localStream.addTrack(this.owner.createLocalVideoTrack(this.owner.videoCapturer));
                }
                this.owner.offering = false;
                localStream.addTrack(this.owner.createLocalAudioTrack());
                this.owner.activeConnection.addStream(localStream);
                this.owner.assignCallId(id);
                this.owner.iceGatheringState = PeerConnection.IceGatheringState.NEW;
                localFilter.build();
                this.owner.remoteSdp = this.sdpParser.getModifiedDescription();
                StringBuilder sdpLog = new StringBuilder();
                sdpLog.append("Set remote SDP 2");
                sdpLog.append(this.owner.remoteSdp.type);
                sdpLog.append(" [callId:");
                sdpLog.append(id);
                sdpLog.append("] sdp:");
                sdpLog.append(this.owner.remoteSdp.description);
                sdpLog.toString();
                this.owner.waitingForRemote = true;
                this.owner.activeConnection.setLocalDescription(strippedOffer);
                return;
            }
            // No rebuild happened, so the SDP is applied but marked as carrying no fingerprint.
            withoutFingerprint = true;
        }
        // All collected filters are applied now, and the filtered SDP becomes the owner's
        // remoteSdp.
        filterBuilder.build();
        description = this.sdpParser.getModifiedDescription();
        StringBuilder sdpLog = new StringBuilder();
        sdpLog.append("Set remote SDP 3");
        sdpLog.append(description.type);
        sdpLog.append(" [callId:");
        sdpLog.append(callId);
        sdpLog.append("] sdp:");
        sdpLog.append(description.description);
        sdpLog.toString();
        this.owner.remoteSdp = description;
        // The remote description is set, and waitingForRemote cleared, only when the connection is
        // not already in HAVE_REMOTE_OFFER; otherwise remoteSdp is just stored.
        if (activeConnection.signalingState() != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            this.owner.waitingForRemote = false;
            activeConnection.setRemoteDescription(description, withoutFingerprint);
        }
        // A pending offering turns into one re-invite in two cases. For sessionId 1 it needs no
        // DTLS and no remote fingerprint, and for sessionId 2 it needs DTLS. For example,
        // sessionId 2 with DTLS and offering true clears offering and schedules a re-invite.
        if (withoutFingerprint && this.owner.offering && this.owner.callSettings.sessionId == 1 && !this.owner.callSettings.dtlsEnabled) {
            this.owner.offering = false;
            this.owner.scheduleReinvite(true);
        } else if (this.owner.offering && this.owner.callSettings.sessionId == 2 && this.owner.callSettings.dtlsEnabled) {
            this.owner.offering = false;
            this.owner.scheduleReinvite(true);
        }
        Log.e("TESTY", "execute answer " + this.isInitiator + "  typeSdp  " + this.sdpParser.getType());
        // As initiator, an incoming offer is answered with an ICE restart constraint. Video is
        // included only when the offer has an active video section.
        if (this.isInitiator && SessionDescription.Type.OFFER.equals(this.sdpParser.getType())) {
            boolean videoActive = false;
            if (this.sdpParser.getVideoSdp() != null) {
                // the first two media states count as active video
                int mediaState = this.sdpParser.getVideoSdp().getMediaState().ordinal();
                if (mediaState == 0 || mediaState == 1) {
                    videoActive = true;
                }
            }
            MediaConstraints createMediaConstraints = this.owner.createMediaConstraints(true, videoActive);
            createMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
            activeConnection.createAnswer(createMediaConstraints);
        }
        // Two cases update the video state: an answer while our offer is out (SENDING_OFFER), or a
        // video offer in UPDATE state. A video port of 0 marks remote video off, disables the
        // local video track and tells the activity; any other port reports video on.
        if (SessionDescription.Type.ANSWER.equals(this.sdpParser.getType()) && PeerConnection.CallState.SENDING_OFFER.equals(activeConnection.getCallState())) {
            if (this.sdpParser.getVideoSdp() != null) {
                if (this.sdpParser.getVideoSdp().getPort() == 0) {
                    this.owner.remoteVideoDisabled = true;
                    this.owner.localVideoTrack.setEnabled(false);
                    ((CallActivity) this.owner.events).updateVideoState(callId, false);
                } else {
                    ((CallActivity) this.owner.events).updateVideoState(callId, true);
                }
            }
        } else if (SessionDescription.Type.OFFER.equals(this.sdpParser.getType()) && PeerConnection.CallState.UPDATE.equals(activeConnection.getCallState()) && this.sdpParser.getVideoSdp() != null) {
            if (this.sdpParser.getVideoSdp().getPort() == 0) {
                this.owner.remoteVideoDisabled = true;
                this.owner.localVideoTrack.setEnabled(false);
                ((CallActivity) this.owner.events).updateVideoState(callId, false);
            } else {
                ((CallActivity) this.owner.events).updateVideoState(callId, true);
            }
        }
        // Second half of the sessionId 2 counter step: counter 1 becomes 2 and one re-invite is
        // scheduled, so later runs skip it.
        if (this.owner.counter == 1) {
            this.owner.counter = 2;
            this.owner.scheduleReinvite(true);
        }
    }
}

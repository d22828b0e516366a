/*
 * Fetches the SDP offer for an incoming call, patches and parses it, then starts the call UI. It
 * stores the offer's origin version under its origin id in sessionVersions and sets the shared
 * parking flag for a ParkingSipCall. It then posts a CallClickListener carrying a new RtcConfig to
 * the CallActivity listener's UI thread.
 */
package d.g.rtc;

import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.sip.ISipCall;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.calling.CallClickListener;

import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.calling.CallActivity;
import unique.packagename.sip.ParkingSipCall;

public class SdpOfferTask implements Runnable {
    public final SipRTCClient client;
    public final ISipCall call;
    public final boolean[] parkingFlag;

    public SdpOfferTask(SipRTCClient client, ISipCall call, boolean[] parkingFlag) {
        this.client = client;
        this.call = call;
        this.parkingFlag = parkingFlag;
    }

    @Override
    public void run() {
        int callId = call.getId();
        

        String sdpOffer = SipRTCClient.onIncomingUiConnected(callId);
        // String.replace rewrites every occurrence, so "opus/48000" becomes "opus/48000/2"; an
        // offer that already holds "opus/48000/2" is left as is.
        if (sdpOffer.contains("opus/48000") && !sdpOffer.contains("opus/48000/2")) {
            sdpOffer = sdpOffer.replace("opus/48000", "opus/48000/2");
        }
        String sessionDescriptionMatcher = "a=candidate:H6441db1e(.*)\r\n";
        // Two passes each drop the first line that matches the pattern. Its dot stops at line
        // breaks, so a match is one line with its CRLF. With no match the empty pattern replaces
        // nothing and the offer is unchanged.
        Matcher firstMatcher = Pattern.compile(sessionDescriptionMatcher).matcher(sdpOffer);
        sdpOffer = sdpOffer.replaceFirst(firstMatcher.find() ? firstMatcher.group(0) : "", "");
        Matcher lastMatcher = Pattern.compile("a=candidate:H6441db1e(.*)\r\n").matcher(sdpOffer);
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdpOffer.replaceFirst(lastMatcher.find() ? lastMatcher.group(0) : "", ""));
        parser.setType(SessionDescription.Type.OFFER);

        client.sessionVersions.put(parser.getOriginId(), parser.getOriginVersion());

        if (call instanceof ParkingSipCall) {
            // Nothing here clears the flag, so once true it stays true for every task sharing this
            // array.
            parkingFlag[0] = true;
        }

        SipRTCClient sipRTCClient = client;
        CallEventListener callEventListener = sipRTCClient.listener;

        RtcConfig config = new RtcConfig(sipRTCClient.iceServers, parkingFlag[0], call.getType(), call.getId(), call.isVideo(),parser, call.getUri().dtlsEnabled);
        ((CallActivity) callEventListener).runOnUiThread(new CallClickListener((CallActivity) callEventListener, config));
    }
}

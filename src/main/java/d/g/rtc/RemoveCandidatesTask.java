/*
 * Runnable that builds a "remove-candidates" JSON object listing each ICE candidate's line index,
 * mid and SDP, then branches on the client's connection state. When the state is CONNECTED it
 * calls sendRemoveCandidates. Otherwise it logs an error and enqueues an ErrorStateTask on the
 * client's serviceMarker, which must be a ServiceExecutor, moving the client to ERROR.
 */
package d.g.rtc;

import android.util.Log;

import com.jalvatra.calling.SipRTCClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

import app.contact.service.ServiceExecutor;

public class RemoveCandidatesTask implements Runnable {
    
    public final SipRTCClient client;
    public final IceCandidate[] candidates;

    public RemoveCandidatesTask(SipRTCClient client, IceCandidate[] candidates) {
        this.client = client;
        this.candidates = candidates;
    }

    @Override
    public void run() {
        JSONObject json = new JSONObject();
        SipRTCClient.putJson(json, "type", "remove-candidates");
        JSONArray jsonArray = new JSONArray();
        // Each candidate becomes one object with the keys label (sdpMLineIndex), id (sdpMid) and
        // candidate (sdp); an empty input array leaves jsonArray empty.
        for (IceCandidate candidate : candidates) {
            JSONObject candidateJson = new JSONObject();
            SipRTCClient.putJson(candidateJson, "label", candidate.sdpMLineIndex);
            SipRTCClient.putJson(candidateJson, "id", candidate.sdpMid);
            SipRTCClient.putJson(candidateJson, "candidate", candidate.sdp);
            jsonArray.put(candidateJson);
        }
        SipRTCClient.putJson(json, "candidates", jsonArray);

        
        if (client.state == SipRTCClient.ConnectionState.CONNECTED) {
            json.toString();
            client.sendRemoveCandidates();
        } else {
            String text = "Sending ICE candidate removals in non connected state.";
            Log.e("DirectRTCClient", text);
            ((ServiceExecutor) client.serviceMarker).enqueue(new ErrorStateTask(client, text));
        }
    }
}

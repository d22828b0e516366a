package app.calling.rtc;

import android.util.Log;

import org.webrtc.PeerConnection;

/**
 * Creates the local offer on the client's active connection. With sendOffer unset the offer is
 * for a hold re-INVITE (the connection keeps its LOCAL_HOLD state); restartIce asks for new ICE
 * credentials.
 */
public class CreateOfferTask implements Runnable {
    public final PeerConnectionClient client;
    public final boolean sendOffer;
    public final boolean restartIce;

    public CreateOfferTask(PeerConnectionClient client, boolean sendOffer, boolean restartIce) {
        this.client = client;
        this.sendOffer = sendOffer;
        this.restartIce = restartIce;
    }

    public void run() {
        client.taskQueue.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection connection = client.activeConnection;
                if (connection == null || client.isClosed) {
                    client.pendingOffer = true;
                    return;
                }
                if (sendOffer && connection.getCallState() == PeerConnection.CallState.LOCAL_HOLD) {
                    connection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
                }
                if (restartIce) {
                    connection.putParameter("IceRestart", "true");
                } else {
                    connection.removeParameter("IceRestart");
                }
                Log.d("PCRTCClient", "PC create OFFER");
                client.offering = true;
                client.iceGatheringState = PeerConnection.IceGatheringState.NEW;
                connection.createOffer(client.createMediaConstraints(true, client.videoCallEnabled));
            }
        });
    }
}

/*
 * Runnable that keeps one SDP string and, when run, checks it for the wrong-state kHaveLocalOffer
 * remote offer error text.
 */
package app.calling.rtc;

public class RemoteOfferErrorCheck implements Runnable {
    public final String sdp;

    public RemoteOfferErrorCheck(PeerConnectionClient client, String sdp) {
        this.sdp = sdp;
    }

    public void run() {
        this.sdp.contains("Failed to set remote offer sdp: Called in wrong state: kHaveLocalOffer");
    }
}

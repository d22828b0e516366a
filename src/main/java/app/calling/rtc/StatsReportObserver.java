package app.calling.rtc;

import unique.packagename.calling.CallActivity;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Hands the connection statistics to the call screen.
 */
public class StatsReportObserver implements StatsObserver {
    public final PeerConnectionClient client;

    public StatsReportObserver(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        ((CallActivity) client.events).onPeerConnectionStatsReady(reports);
    }
}

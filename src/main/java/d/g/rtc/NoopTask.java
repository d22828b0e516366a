/*
 * Runnable that accepts a client and does nothing when run.
 */
package d.g.rtc;

import com.jalvatra.calling.SipRTCClient;

public class NoopTask implements Runnable {
    public NoopTask(SipRTCClient client) {

    }

    @Override
    public void run() {
    }
}

/*
 * Runnable that stops the client's video capture a single time. It then queues a StopCallTask for
 * the active connection's call id on the SIP client's task queue.
 */
package app.calling.rtc;

import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.calling.SipRTCClient.StopCallTask;

import app.contact.service.ServiceExecutor;
import app.contact.service.ServiceMarker;

import org.webrtc.VideoCapturer;

import unique.packagename.calling.CallActivity;

public class CaptureStopper implements Runnable {
    public final PeerConnectionClient owner;

    public CaptureStopper(PeerConnectionClient owner) {
        this.owner = owner;
    }

    public void run() {
        VideoCapturer capturer = this.owner.videoCapturer;
        // unusedFlag marks the stop as done; it is set after the attempt, so later runs do
        // nothing.
        if (capturer != null && !this.owner.unusedFlag) {
            try {
                // An InterruptedException from stopCapture skips queuing the stop task but still
                // falls through to set the flag.
                capturer.stopCapture();
                int callId = this.owner.activeConnection.getCallId();
                // The client's events object is cast to CallActivity to reach its SIP client.
                SipRTCClient sipClient = ((CallActivity) this.owner.events).sipClient;
                ServiceMarker taskQueue = sipClient.taskQueue;
                StopCallTask task = new StopCallTask(sipClient, callId, false);
                ((ServiceExecutor) taskQueue).enqueue(task);
            } catch (InterruptedException e) {
            }
            this.owner.unusedFlag = true;
        }
    }
}

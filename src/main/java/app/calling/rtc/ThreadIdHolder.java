/*
 * Captures the id of whichever thread constructs the holder, fixed for its lifetime.
 */
package app.calling.rtc;

public class ThreadIdHolder {
    public final Long threadId;

    public ThreadIdHolder() {
        this.threadId = Thread.currentThread().getId();
    }
}

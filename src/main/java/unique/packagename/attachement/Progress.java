/*
 * Records one attachment download's state for its event and posts it on the default EventBus for
 * any subscriber. create builds an UPDATE snapshot from an event and byte counts.
 */
package unique.packagename.attachement;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

public class Progress {

    public enum State {
        SUCCESSFUL,
        FAILED,
        UPDATE,
        UNKNOWN
    }

    public enum AttachmentSizeType {
        THUMBNAIL,
        FULL
    }

    public State state;
    public AttachmentSizeType sizeType;
    public int percent;
    public long totalBytes;
    public long downloadedBytes;
    public long eventId;
    public int eventType;
    public int eventSubtype;

    public final boolean encrypted;
    public final String name;

    /**
     * state, sizeType and the byte counts are left unset here. create fills them in for progress
     * updates.
     */
    public Progress(long eventId, int eventType, int eventSubType, String attachmentId, boolean encrypted, String conversationName)
    {
        this.name = conversationName;
        this.encrypted = encrypted;
        this.eventId = eventId;
        this.eventType = eventType;
        this.eventSubtype = eventSubType;
    }

    /**
     * Truncates toward zero, so 1536 downloaded bytes give 1.
     */
    public int getSizeKb()
    {
        return (int)((double)this.downloadedBytes/(double)1024);
    }

    public static Progress create(AttachmentSizeType sizeType, EventData event, long downloadedBytes, long totalBytes)
    {
        // Prefers the thread's name and falls back to the event's own name when the event has no
        // thread.
        String name = event.thread!=null?event.thread.name:event.name;

        Progress progress = new Progress(event.rowId, event.getType(), event.subtype, event.getValue("data1"), event.isEncrypted(),name);

        progress.sizeType = sizeType;
        progress.state = State.UPDATE;
        progress.totalBytes = totalBytes;
        progress.downloadedBytes = downloadedBytes;

        // A zero total would divide by zero, so it reports 0 percent. Otherwise 512 of 2048 bytes
        // gives 25.
        if (totalBytes == 0) {
            progress.percent = 0;
        }else {
            progress.percent = (int) ((double)downloadedBytes * 100 / (double) totalBytes);
        }

        return progress;
    }

    public void post()
    {
        EventBus.getDefault().post(this);
    }


}

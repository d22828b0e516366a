/*
 * Mutable holder for sync bookkeeping: lists of pending, retry and deleted ids, plus records
 * pairing a type and subtype with a name. Each list starts empty.
 */
package events.sync2;

import java.util.ArrayList;
import java.util.List;

public class SyncState {
    public List<Long> pendingIds = new ArrayList<Long>();
    public List<Long> retryIds = new ArrayList<Long>();
    public List<Long> deletedIds = new ArrayList<Long>();
    public List<SyncRecord> records = new ArrayList<SyncRecord>();
    public static class SyncRecord {
        public int type;
        public int subtype;
        public String name;

        public SyncRecord(int type, int subtype, String name) {
            this.type = type;
            this.subtype = subtype;
            this.name = name;
        }
    }
}

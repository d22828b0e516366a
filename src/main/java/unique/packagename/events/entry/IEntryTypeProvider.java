package unique.packagename.events.entry;

import android.database.Cursor;

import com.callmama.rcs.R;

import java.util.Collection;

import app.chat.attachment.EntryItem;

/**
 * Supplies renderer entries and view type indices for a list of events.
 */
public interface IEntryTypeProvider {

    /**
     * Each mode carries the dimension resource for the size of the initials shown in a contact
     * photo. STARRED uses the small size.
     */
    public enum ViewMode {
        COMMON(R.dimen.initial_font_size_big),
        IN_THREAD(R.dimen.initial_font_size_big),

        /**
         * font-size is smaller than other threads
         */
        STARRED(R.dimen.initial_font_size_small);

        public int photoInitialFontSizeDimen;

        ViewMode(int photoInitialFontSizeDimen) {
            this.photoInitialFontSizeDimen = photoInitialFontSizeDimen;
        }
    }

    /**
     * Gets entry for event.
     *
     * @param eventType type of the event
     * @param subType subtype specific for event
     * @return entry
     */
    EntryItem getEntry(Integer eventType, Integer subType);

    public int getIndex(Integer eventType, Integer subType, Cursor cursor);

    public int getViewTypeCount();

    public Collection<EntryItem> getEntries();

    ViewMode getViewMode();
}

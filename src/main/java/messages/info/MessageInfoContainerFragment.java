/*
 * Message info screen that shows the message itself in a list with a detail child fragment beneath
 * it. onCreateView reads the EventData from the msg argument, chooses an entry type from the event
 * type, and starts a loader whose id is that type's ordinal; onCreateLoader turns the id back into
 * a type and queries the single event row. onViewCreated then adds either MessageInfoFragment or
 * GroupChatMessageInfoFragment, passing the same event on.
 */
package messages.info;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import java.util.Collection;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.core.BaseListFragment;
import app.events.adapter.EntryListAdapter;
import app.chat.attachment.EntryItem;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;

public class MessageInfoContainerFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks {

    public EventData event;
    public EntryProvider.Type entryType;
    public EntryListAdapter entryAdapter;

    /**
     * Supplies list view types for one entry type, giving each entry two view types.
     */
    public static class MessageInfoEntryTypeProvider implements IEntryTypeProvider {

        public EntryProvider.Type type;

        public MessageInfoEntryTypeProvider(final EntryProvider.Type t) {
            this.type = t;
        }

        @Override
        public int getViewTypeCount() {
            return EntryProvider.getEntries(this.type)
                    .size() * 2;
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.IN_THREAD;
        }

        @Override
        public EntryItem getEntry(final Integer position, final Integer itemIndex) {
            return EntryProvider.getEntry(position, itemIndex);
        }

        @Override
        public int getIndex(final Integer position, final Integer itemIndex, final Cursor c) {
            // Example: entry index 2 plus a column value of 1 gives 5; the value read from column
            // 12 must be 0 or 1 to stay below getViewTypeCount.
            return (EntryProvider.indexOfEntry(position, itemIndex, this.type) * 2) + c.getInt(12);
        }

        @Override
        public Collection<EntryItem> getEntries() {
            return EntryProvider.getEntries(this.type);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final EntryProvider.Type initType = EntryProvider.Type.values()[id];
        final long evtId = this.event.rowId;
        // Only ordinals 1 and 2 have queries, and any other type returns null; both select the row
        // whose events._id equals the event's rowId.
        switch (initType.ordinal()) {
            case 1:
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI,
                        EventsContract.EventColumns.EVENTS_PROJECTION, "events._id=? ",
                        new String[]{String.valueOf(evtId)}, null);
            case 2:
                return new CursorLoader(getActivity(),
                        EventsContract.GroupChatColumns.GROUP_CHAT_THREAD_URI,
                        EventsContract.EventColumns.THREAD_PROJECTION, "events._id=? ",
                        new String[]{String.valueOf(evtId)}, null);
            default:
                return null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup cont,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.message_info_fragment, cont, false);
        final Bundle b = getArguments();
        // The arguments must hold a msg parcelable; without one this throws before any view is
        // returned.
        this.event = (EventData) b.getParcelable("msg");
        // Event type 3 uses the MESSAGE entries; 4 and every other type use GROUP_CHAT.
        switch (this.event.getType()) {
            case 3:
                this.entryType = EntryProvider.Type.MESSAGE;
                break;
            case 4:
            default:
                this.entryType = EntryProvider.Type.GROUP_CHAT;
                break;
        }
        this.entryAdapter = new EntryListAdapter(getContext(),
                new MessageInfoEntryTypeProvider(this.entryType), null);
        setListAdapter(this.entryAdapter);
        // The event and entry type are set before initLoader, since onCreateLoader reads both.
        getLoaderManager().initLoader(this.entryType.ordinal(), null, this);
        return view;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        Cursor c = (Cursor) data;
        // The cursor that swapCursor hands back is closed here, while the new one is held by the
        // adapter.
        c = this.entryAdapter.swapCursor(c);
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A child already in the container, such as one restored by the fragment manager, is kept
        // so no second copy is added.
        if (getChildFragmentManager().findFragmentById(R.id.message_info_data_container) != null) {
            return;
        }
        // MESSAGE gets the single-message detail view; every other type gets the group chat one.
        if (this.entryType.equals(EntryProvider.Type.MESSAGE)) {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            final Fragment fragment = new MessageInfoFragment();
            final Bundle arguments = new Bundle();
            arguments.putParcelable("msg", this.event);
            fragment.setArguments(arguments);
            transaction.add(R.id.message_info_data_container, fragment, null);
            transaction.commit();
        } else {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            final Fragment fragment = new GroupChatMessageInfoFragment();
            final Bundle arguments = new Bundle();
            arguments.putParcelable("msg", this.event);
            fragment.setArguments(arguments);
            transaction.add(R.id.message_info_data_container, fragment, null);
            transaction.commit();
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Drops the adapter's cursor when the loader's data is no longer available.
        this.entryAdapter.changeCursor(null);
    }
}

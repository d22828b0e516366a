/*
 * Lists starred messages, either across all conversations or within one chat, and opens the
 * conversation of a tapped message. onCreateView picks an entry type from the arguments, builds
 * the adapter around a StarredTypeProvider for that type and starts a loader whose id is the
 * type's ordinal. onCreateLoader turns that id back into a query limited to starred rows, and
 * onLoadFinished hands the resulting cursor to the adapter.
 */
package app.starred;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import java.util.Collection;

import app.core.BaseFragment2;
import app.events.adapter.EntryListAdapter;
import app.chat.attachment.EntryItem;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Cursor> {
    public EntryListAdapter adapter;
    public PolicyOptionsChatFragment.ChatType chatType;

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = null;
        // The row's view holder carries its EventData. Type 3 opens a one-to-one chat by remote
        // URI, type 4 opens a group chat by number, and other types open nothing.
        EventData data = ((EntryItem.EntryViewHolder) v.getTag()).data;
        switch (data.getType()) {
            case 3:
                intent = MessagesFragmentActivity.createIntent(getActivity(), data.getRemoteUri(), null);
                // The timestamp extra names the message the chat screen should jump to.
                intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.timestamp);
                break;
            case 4:
                intent = GroupChatActivity.createIntent(getActivity(), data.number);
                intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.timestamp);
                break;
        }
        if (intent != null) {
            // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP, which reuses an open
            // chat screen rather than stacking another one.
            intent.setFlags(335544320);
            startActivity(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // values()[id].ordinal() equals id, so the cases are ordinals: 0 queries all starred event
        // threads, 1 the starred messages of one number and 2 the starred group-chat threads of
        // one number. An ordinal without a case yields no loader, and an id beyond the enum's size
        // throws.
        switch (EntryProvider.Type.values()[id].ordinal()) {
            case 2:
                return new CursorLoader(getActivity(), EventsContract.GroupChatColumns.GROUP_CHAT_THREAD_URI, EventsContract.EventColumns.THREAD_PROJECTION, "number=? AND star=1", new String[]{args.getString("number")}, null);
            case 0:
                return new CursorLoader(getActivity(), EventsContract.EventColumns.EVENTS_THREAD_URI, EventsContract.EventColumns.THREAD_PROJECTION, "star=1", null, null);
            case 1:
                return new CursorLoader(getActivity(), EventsContract.MessageColumns.MESSAGES_URI, EventsContract.EventColumns.EVENTS_PROJECTION, "number=? AND star=1", new String[]{args.getString("number")}, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor returns the previous cursor without closing it, so it is closed here to
        // release it.
        Cursor old = this.adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EntryProvider.Type type;
        View view = inflater.inflate(R.layout.messages_starred_fragment, null);
        // Arguments are required. 'all' set to true shows every starred item; otherwise 'chattype'
        // picks MESSAGE for FREE_CHAT and GROUP_CHAT for any other chat type.
        if (getArguments().getBoolean("all")) {
            type = EntryProvider.Type.ALL;
        } else {
            this.chatType = (PolicyOptionsChatFragment.ChatType) getArguments().getSerializable("chattype");
            type = this.chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT ? EntryProvider.Type.MESSAGE : EntryProvider.Type.GROUP_CHAT;
        }
        this.adapter = new EntryListAdapter(getContext(), new StarredTypeProvider(type), null);
        setListAdapter(this.adapter);
        // getArguments() becomes the loader's args, so the single-chat queries read 'number' from
        // the fragment arguments.
        getLoaderManager().initLoader(type.ordinal(), getArguments(), this);
        return view;
    }

    /**
     * Serves EntryProvider's entries for one type to the adapter, always in STARRED view mode.
     */
    public static class StarredTypeProvider implements IEntryTypeProvider {
        public EntryProvider.Type type;

        public StarredTypeProvider(EntryProvider.Type type) {
            this.type = type;
        }

        @Override
        public Collection<EntryItem> getEntries() {
            return EntryProvider.getEntries(type);
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.STARRED;
        }

        @Override
        public int getIndex(Integer major, Integer minor, Cursor cursor) {
            // Each entry type owns two consecutive view types; column 12 picks one of them.
            int base = EntryProvider.indexOfEntry(major, minor, type) * 2;
            // For example, entry index 2 with a column value of 1 gives view type 5.
            return cursor.getInt(12) + base;
        }

        @Override
        public EntryItem getEntry(Integer major, Integer minor) {
            return EntryProvider.getEntry(major, minor);
        }

        @Override
        public int getViewTypeCount() {
            // This must match getIndex's two slots per entry type. For example, 3 entry
            // types give 6 view types, numbered 0 to 5.
            return EntryProvider.getEntries(type).size() * 2;
        }
    }
}

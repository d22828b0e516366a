/*
 * Drives the contextual action bar shown while message threads are multi-selected in
 * MsgThreadsFragment. Each change in checked rows invalidates the action mode, so
 * onPrepareActionMode rebuilds the menu from the current selection: archive or unarchive by the
 * fragment's archived flag, mute or unmute when all picked threads agree, mark as read, email and
 * delete. onActionItemClicked reads the selection again, runs the chosen action on the picked
 * threads, and then ends the action mode.
 */
package app.chat;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.callmama.rcs.R;

import java.util.Arrays;
import java.util.List;

import app.chatoptions.MuteDialogFragment;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.features.policies.Policy;

public class ThreadSelectionCallback implements AbsListView.MultiChoiceModeListener {

    public final MsgThreadsFragment fragment;

    public ThreadSelectionCallback(MsgThreadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The menu starts empty here and is filled in onPrepareActionMode.
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
        actionMode.invalidate();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Cleared first because this runs again after every invalidate; with no checked threads it
        // adds nothing and returns false.
        menu.clear();
        List<EventData> selectedEvents = MsgThreadsFragment.getCheckedEvents(fragment);
        if (selectedEvents.size() > 0) {
            actionMode.setTitle(String.valueOf(selectedEvents.size()));
            if (fragment.isArchived) {
                menu.add(0, 6, 0, R.string.unarchive_chat);
                menu.findItem(6).setIcon(R.drawable.ic_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 5, 0, R.string.archive_chat);
                menu.findItem(5).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            // The first thread's policy picks between the mute and unmute items, which appear only
            // when canChange shows every thread shares its mute state.
            Policy firstPolicy = fragment.getPolicy(selectedEvents.get(0));
            // a bit stays set only if every selected thread has it
            int canChange = 7;
            for (EventData selectedEvent : selectedEvents) {
                Policy policy = fragment.getPolicy(selectedEvent);
                // Each thread adds 1 for muted one-to-one, 2 for unmuted one-to-one, 5 for muted
                // group, or 6 for unmuted group. For example, a muted and an unmuted one-to-one
                // thread give 1 & 2 = 0, and a muted group alone leaves 5.
                canChange &= (policy.isMuted() ? 1 : 2) + (selectedEvent.isGroupChat() ? 4 : 0);
            }

            // Bit 1 or bit 2 survives only when every thread has the same mute state. For example,
            // an unmuted one-to-one thread and an unmuted group give 7 & 2 & 6 = 2, so the mute
            // item is shown.
            if ((canChange & 3) != 0) {
                if (firstPolicy.isMuted()) {
                    menu.add(0, 1, 0, R.string.contact_info_custom_unmute);
                    menu.findItem(1).setIcon(R.drawable.ic_mute_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    menu.add(0, 2, 0, R.string.contact_info_custom_mute);
                    menu.findItem(2).setIcon(R.drawable.ic_mute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }

            // Mark as read also needs a shared mute state, and checks only the first selected
            // thread's isNew count.
            if ((canChange & 3) != 0 && selectedEvents.get(0).isNew > 0){
                menu.add(0, 3, 0, R.string.mark_as_read);
            }

            menu.add(0, 7, 0, R.string.send_chat_by_emai);
            menu.findItem(7).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, 4, 0, R.string.delete_chat);
            menu.findItem(4).setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // The mute case hands this list to MuteThreadsListener before the action mode ends, and
        // the dialog applies its choice to these threads later.
        List<EventData> selectedEvents = MsgThreadsFragment.getCheckedEvents(fragment);
        switch (menuItem.getItemId()) {
            case 2:
                // This case only shows the dialog; muting runs from MuteThreadsListener when its
                // positive button is pressed.
                MuteDialogFragment muteDialog = new MuteDialogFragment();
                muteDialog.choiceListener = new MuteThreadsListener(fragment, muteDialog, selectedEvents);
                muteDialog.show(fragment.getChildFragmentManager(), "MUTE_DIALOG_TAG");
                break;
            case 3:
                // One update covers all threads. With two threads the clause is number in (?,?)
                // AND direction=1 AND new=1 and the two numbers are bound as its arguments, so
                // only rows still new with direction 1 get new 0, state 1 and dirty 1.
                int size = selectedEvents.size();
                String[] numbers = new String[size];
                for (int i = 0; i < selectedEvents.size(); i++) {
                    numbers[i] = selectedEvents.get(i).number;
                }
                ContentValues cv = new ContentValues();
                cv.put("new", 0);
                cv.put("state", 1);
                cv.put("dirty", 1);
                Character[] markers = new Character[size];
                Arrays.fill(markers, '?');
                String numberWhere = new StringBuilder("number")
                        .append(" in (")
                        .append(TextUtils.join(",", markers))
                        .append(") AND ")
                        .append("direction").append("=").append(1)
                        .append(" AND ")
                        .append("new").append("=1")
                        .toString();
                fragment.getActivity().getContentResolver().update(EventsContract.Events.CONTENT_URI, cv, numberWhere, numbers);
                break;
            default:
                // Items 1, 4, 5, 6 and 7 run once per selected thread; any other id does nothing
                // before the action mode ends.
                for (EventData e : selectedEvents) {
                    switch (menuItem.getItemId()) {
                        case 1:
                            Policy x = fragment.getPolicy(e);
                            // Unmute resets and saves each thread's own policy.
                            x.resetMute();
                            x.save();
                            break;
                        case 4:
                            //delete thread
                            ContentValues values = new ContentValues();
                            // Rows are flagged deleted and for sync, not removed. Type 3 threads
                            // update the Messages table and type 4 the GroupChats table, matched
                            // by number; other types are left as they are.
                            values.put("deleted", 1);
                            values.put("sync", 1);
                            switch (e.getType()) {
                                case 3:
                                    fragment.getActivity().getContentResolver().update(EventsContract.Messages.CONTENT_URI, values, "number=?", new String[]{e.number});
                                    break;
                                case 4:
                                    fragment.getActivity().getContentResolver().update(EventsContract.GroupChats.CONTENT_URI, values, "number=?", new String[]{e.number});
                                    break;
                            }
                            break;
                        case 5:
                            //archive thread
                            ThreadData archivedThread = e.thread;
                            archivedThread.isArchived = true;
                            // Archive and unarchive both set the thread's sync flag along with
                            // archived before saving, so the sync uploads the change.
                            archivedThread.isSync = true;
                            archivedThread.syncCurrent(fragment.getContext(), false);
                            break;
                        case 6:
                            //unarchive thread
                            ThreadData unarchivedThread = e.thread;
                            unarchivedThread.isArchived = false;
                            unarchivedThread.isSync = true;
                            unarchivedThread.syncCurrent(fragment.getContext(), false);
                            break;
                        case 7:
                            //send chat by email
                            fragment.startActivity(ChatMailer.createIntent(fragment.getActivity(), e.getUri(), e.getType(), true));
                            break;
                    }
                }
                break;
        }
        // Every action, including opening the mute dialog, ends the action mode.
        actionMode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }

}

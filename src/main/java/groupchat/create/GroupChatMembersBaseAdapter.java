/*
 * Shared base for member list adapters: it keeps the host activity and a member collection that
 * starts as an empty ArrayList.
 */
package groupchat.create;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.events.data.thread.params.GroupChatMemberData;

public abstract class GroupChatMembersBaseAdapter extends RecyclerView.Adapter {

    public Activity activity;
    public Collection<GroupChatMemberData> members;

    public GroupChatMembersBaseAdapter(Activity activity) {
        this.activity = activity;
        this.members = new ArrayList();
        activity.getLayoutInflater();
    }

    /**
     * Item ids equal adapter positions, so a row's id changes when rows move.
     */
    @Override
    public long getItemId(int i) {
        return (long) i;
    }
}

/*
 * Click handler bound to one member row that forwards that row's member to the adapter's
 * memberListener.
 */
package groupchat.create;

import android.view.View;

import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class MemberClickListener implements View.OnClickListener {
    public final GroupChatMemberData member;
    public final GroupChatMembersAdapter adapter;

    public MemberClickListener(final GroupChatMembersAdapter adapter,
            GroupChatMemberData memberData) {
        this.adapter = adapter;
        this.member = memberData;
    }

    @Override
    public void onClick(final View v) {
        // The listener is read at click time, so one set after the row was bound is still used;
        // when it is null the click is ignored.
        final GroupChatMembersAdapter.MemberListener listener = this.adapter.memberListener;
        if (listener != null) {
            listener.onMemberClick(this.member);
        }
    }
}

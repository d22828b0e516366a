/*
 * Builds the ordered member list for display and posts it to the adapter's handler as message what
 * 0 with the list as obj. The member whose id matches the account's user name is held back,
 * DELETED and LEFT members are dropped, and the rest have their contacts refreshed and are sorted
 * by display name ignoring case. For members Bob, me, Alice (LEFT) and carol the result is Bob,
 * carol, me.
 */
package groupchat.create;

import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class MemberListLoader implements Runnable {
    public final GroupChatMembersAdapter adapter;

    public MemberListLoader(final GroupChatMembersAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        final List contacts = new ArrayList(this.adapter.members.size());
        final String myId = ((AppSettings) VippieApplication.getAccount()).getUserName();
        GroupChatMemberData myMember = null;
        for (final GroupChatMemberData member : this.adapter.members) {
            if (member.getMemberId()
                    .equals(myId)) {
                myMember = member;
                continue;
            }
            if ((member.getStatus() != GroupChatMemberData.Status.DELETED)
                    && (member.getStatus() != GroupChatMemberData.Status.LEFT)) {
                member.refreshContact();
                contacts.add(member);
            }
        }
        Collections.sort(contacts, new MemberNameComparator(this.adapter));
        // the current user is always listed last
        if (myMember != null) {
            // The current user is appended whatever their status.
            myMember.refreshContact();
            contacts.add(myMember);
        }
        final Message message = this.adapter.handler.obtainMessage(0, contacts);
        this.adapter.handler.sendMessage(message);
    }
}

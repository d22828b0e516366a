/*
 * Orders GroupChatMemberData by display name, ignoring case; the adapter passed to the constructor
 * is not kept.
 */
package groupchat.create;

import java.util.Comparator;

import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class MemberNameComparator implements Comparator {
    public MemberNameComparator(GroupChatMembersAdapter groupChatMembersAdapter) {
    }

    @Override
    public int compare(final Object object1, final Object object2) {
        // This is a raw Comparator, so any element that is not a member fails here with
        // ClassCastException.
        final GroupChatMemberData m1 = (GroupChatMemberData) object1;
        final GroupChatMemberData m2 = (GroupChatMemberData) object2;

        return m1.getDisplayName()
                .compareToIgnoreCase(m2.getDisplayName());
    }
}

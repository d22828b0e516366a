/*
 * Create-mode variant of the group chat drawer: it builds a members adapter in CREATE_MODE, shows
 * the create-group button and hides the edit-mode views. Pressing the button hands the inherited
 * threadData to the host activity when that activity implements GroupCreateListener; otherwise the
 * click does nothing. Member count changes flow from the adapter through CreateModeMemberListener
 * into updateMembersCount, and any thread update triggers reload(1).
 */
package groupchat.create;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callmama.rcs.R;

import app.core.GroupChatEventListener;
import app.core.chat.group.GroupChatBaseFragment;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

public class GroupChatCreateFragment extends GroupChatBaseFragment implements GroupChatEventListener {

    /**
     * Implemented by the host activity to receive the thread data when the create button is
     * pressed.
     */
    public interface GroupCreateListener {

        void onGroupCreated(GroupChatThreadData groupChatThreadData);
    }

    /**
     * Ignores member clicks and forwards only count changes to the fragment it was built with.
     */
    private final class CreateModeMemberListener implements GroupChatMembersAdapter.MemberListener {

        final GroupChatCreateFragment fragment;

        private CreateModeMemberListener(final GroupChatCreateFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onMemberClick(GroupChatMemberData groupChatMemberData) {
        }

        @Override
        public void onMembersCountChanged(int count) {
            this.fragment.updateMembersCount(count);
        }
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.gc_create_title);
    }

    @Override
    public GroupChatMembersAdapter.MemberListener createMemberListener() {
        return new CreateModeMemberListener(this);
    }

    @Override
    public void setupMemberList() {
        // The context is cast to Activity, so the fragment must be attached to an Activity host;
        // the listener is assigned directly here rather than through createMemberListener.
        final Context context = getContext();
        this.membersAdapter = new GroupChatMembersAdapter((Activity) context, GroupChatMembersAdapter.TypeMode.CREATE_MODE);
        this.membersAdapter.memberListener = new CreateModeMemberListener(this);
        this.membersList.setAdapter(this.membersAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // The edit-mode views and the button are referenced only after super.onCreateView has
        // returned the inflated view.
        final View view = super.onCreateView(inflater, container, savedState);
        final View actionButton;
        actionButton = view.findViewById(R.id.gc_action_btn_create_group);

        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Activity activity = getActivity();
                if (activity instanceof GroupCreateListener) {
                    ((GroupCreateListener) activity).onGroupCreated(
                            GroupChatCreateFragment.this.threadData);
                }

            }
        });
        // GONE removes the edit view from layout, while INVISIBLE keeps the space of the controls
        // reserved.
        this.editModeView.setVisibility(View.GONE);
        this.editModeControls.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onViewReady(final View view) {
    }

    @Override
    public void hideLoadingView() {
        this.loadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.group_chat_drawer_for_create_group;
    }

    @Override
    public void onThreadUpdated(final GroupChatThreadData t) {
        reload(1);
    }
}

package unique.packagename.messages.groupchat;

import android.content.Context;
import android.view.View;

import com.callmama.rcs.R;

import app.core.GroupChatEventListener;
import app.core.chat.group.GroupChatBaseFragment;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;

/**
 * The member drawer of an existing group, in edit mode: member rows open their actions, and the
 * controls add a member, save the subject, join or leave. Hosted by GroupChatInfoActivity.
 */
public class GroupChatEditFragment extends GroupChatBaseFragment implements GroupChatEventListener {

	public View joinButton;
	public View leaveButton;

	@Override
	public String getTitle(Context context) {
		return threadData != null && threadData.name != null && threadData.name.length() > 0
				? threadData.name : context.getString(R.string.gc_info_title);
	}

	@Override
	public int getLayoutId() {
		return R.layout.group_chat_drawer_for_create_group;
	}

	public GroupChatInfoActivity host() {
		return (GroupChatInfoActivity) getActivity();
	}

	@Override
	public GroupChatMembersAdapter.MemberListener createMemberListener() {
		return new GroupChatMembersAdapter.MemberListener() {
			@Override
			public void onMemberClick(GroupChatMemberData member) {
				if (GroupChatMemberData.Status.JOINED.equals(threadData.getMyStatus())) {
					host().showMemberActions(member);
				}
			}

			@Override
			public void onMembersCountChanged(int count) {
				updateMembersCount(count);
			}
		};
	}

	@Override
	public void onViewReady(View view) {
		view.findViewById(R.id.gc_action_btn_create_group).setVisibility(View.GONE);
		editModeView.setVisibility(View.VISIBLE);
		editModeControls.setVisibility(View.VISIBLE);
		view.findViewById(R.id.gc_action_btn_add_member).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host().showAddMember();
			}
		});
		view.findViewById(R.id.gc_action_btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host().onDone();
			}
		});
		joinButton = view.findViewById(R.id.gc_action_btn_join);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host().join();
			}
		});
		leaveButton = view.findViewById(R.id.gc_action_btn_leave);
		leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host().leave();
			}
		});
		showStatus();
	}

	/**
	 * Join is offered to an invited user, leave and the edit controls to a member.
	 */
	public void showStatus() {
		if (joinButton == null || threadData == null) {
			return;
		}
		GroupChatMemberData.Status status = threadData.getMyStatus();
		boolean joined = GroupChatMemberData.Status.JOINED.equals(status);
		joinButton.setVisibility(GroupChatMemberData.Status.WAITING.equals(status) ? View.VISIBLE : View.GONE);
		leaveButton.setVisibility(joined ? View.VISIBLE : View.GONE);
		editModeControls.setVisibility(joined ? View.VISIBLE : View.GONE);
		subjectView.setEnabled(joined);
	}

	@Override
	public void onThreadUpdated(GroupChatThreadData t) {
		threadData = t;
		if (subjectView != null) {
			subjectView.setText(t.name);
			refreshImage();
			reload(1);
			showStatus();
		}
	}
}

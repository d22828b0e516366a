package app.core.chat.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callmama.rcs.R;

import java.io.File;

import app.core.media.AvatarPicker;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * A group's picture, subject and members, over the layout the subclass names. The group comes in
 * the arguments under "gcdata". Picture and subject changes go to the hosting activity when it is
 * an AvatarPicker.GroupInfoListener.
 */
public abstract class GroupChatBaseFragment extends Fragment {

	/**
	 * What the hosting screen hears about the member list.
	 */
	public interface MemberListener {
		void onMemberRemoved(GroupChatMemberData member);

		void onMemberAdded(GroupChatMemberData member);

		void onMemberUpdated(GroupChatMemberData member);
	}

	public GroupChatThreadData threadData;
	public GroupChatMembersAdapter membersAdapter;
	public RecyclerView membersList;
	public ImageView avatarView;
	public EditText subjectView;
	public TextView membersCountView;
	public View loadingView;
	public View editModeView;
	public View editModeControls;
	public AvatarPicker avatarPicker;

	public abstract int getLayoutId();

	public abstract GroupChatMembersAdapter.MemberListener createMemberListener();

	public abstract void onViewReady(View view);

	public abstract void onThreadUpdated(GroupChatThreadData thread);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			threadData = getArguments().getParcelable("gcdata");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		avatarView = (ImageView) view.findViewById(R.id.gc_avatar_image);
		subjectView = (EditText) view.findViewById(R.id.gc_subject_edit);
		membersCountView = (TextView) view.findViewById(R.id.gc_members_count);
		membersList = (RecyclerView) view.findViewById(R.id.gc_members_list);
		loadingView = view.findViewById(R.id.loading);
		editModeView = view.findViewById(R.id.gc_edit_mode_view);
		editModeControls = view.findViewById(R.id.gc_edit_mode_controls);

		membersList.setLayoutManager(new LinearLayoutManager(getContext()));
		setupMemberList();

		if (getActivity() instanceof AvatarPicker.GroupInfoListener) {
			avatarPicker = new AvatarPicker(this, (AvatarPicker.GroupInfoListener) getActivity());
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					avatarPicker.show(threadData != null && new File(threadData.getAvatarFilePath()).exists());
				}
			});
		}
		if (threadData != null && threadData.name != null) {
			subjectView.setText(threadData.name);
		}
		subjectView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (getActivity() instanceof AvatarPicker.GroupInfoListener) {
					((AvatarPicker.GroupInfoListener) getActivity()).setSubject(s.toString().trim());
				}
			}
		});

		refreshImage();
		reload(0);
		onViewReady(view);
		return view;
	}

	/**
	 * A list whose rows report clicks to createMemberListener's listener.
	 */
	public void setupMemberList() {
		membersAdapter = new GroupChatMembersAdapter(getActivity(), GroupChatMembersAdapter.TypeMode.EDIT_MODE);
		membersAdapter.memberListener = createMemberListener();
		membersList.setAdapter(membersAdapter);
	}

	/**
	 * Shows the group's members again; the reason is only told to subclasses that care.
	 */
	public void reload(int reason) {
		if (threadData != null && membersAdapter != null) {
			membersAdapter.setMembers(threadData.getMembers());
		}
		hideLoadingView();
	}

	public void hideLoadingView() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	public void updateMembersCount(int count) {
		if (membersCountView != null) {
			membersCountView.setText(getResources().getQuantityString(R.plurals.gc_members_count, count, count));
		}
	}

	/**
	 * Shows the group's picture file, or the empty picture when there is none.
	 */
	public void refreshImage() {
		if (avatarView == null || threadData == null) {
			return;
		}
		String path = threadData.getAvatarFilePath();
		if (new File(path).exists()) {
			AppImageLoader.getInstance().displayImage(path, avatarView, AppImageLoader.noMemoryCacheOptions);
		} else {
			avatarView.setImageResource(R.drawable.gc_avatar_empty);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (avatarPicker == null || !avatarPicker.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

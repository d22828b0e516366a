package unique.packagename.messages.groupchat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;

import app.core.BaseFragmentActivity;
import app.core.chat.group.GroupChatThreadStore;
import app.core.http.HttpActionTask;
import app.core.media.AvatarPicker;
import app.settings.callbacks.AppSettings;
import chat.http.action.AddAdminRequest;
import chat.http.action.AddMemberRequest;
import chat.http.action.JoinGroupRequest;
import chat.http.action.LeaveGroupRequest;
import chat.http.action.RemoveAdminRequest;
import chat.http.action.RemoveAvatarRequest;
import chat.http.action.RemoveMemberRequest;
import chat.http.action.SetGroupSubjectRequest;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * A group's details: picture, subject and members, with the group actions the user may take on
 * them (rename, remove the picture, add or remove members, make or unmake admins, join, leave).
 * Each action goes to the server; the group is read again from the server after it succeeds.
 */
public class GroupChatInfoActivity extends BaseFragmentActivity
		implements AvatarPicker.GroupInfoListener, GroupChatThreadData.ThreadCallback {

	public String groupId;
	public GroupChatThreadData thread;
	public GroupChatEditFragment fragment;
	/** The subject typed in the field, sent when the user saves. */
	public String editedSubject;

	public static Intent createIntent(Context context, String groupId) {
		Intent intent = new Intent(context, GroupChatInfoActivity.class);
		intent.putExtra("group_id", groupId);
		return intent;
	}

	public static Intent createIntent(Context context, GroupChatThreadData thread) {
		Intent intent = createIntent(context, thread.number);
		intent.putExtra("gcdata", thread);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		groupId = getIntent().getStringExtra("group_id");
		thread = getIntent().getParcelableExtra("gcdata");
		if (thread == null && groupId != null) {
			thread = GroupChatThreadStore.getInstance().get(this, groupId);
		}
		if (thread == null) {
			thread = new GroupChatThreadData(groupId);
		}
		super.onCreate(savedInstanceState);
		if (groupId == null) {
			finish();
			return;
		}
		refresh();
	}

	@Override
	public Fragment getFragment() {
		if (fragment == null) {
			fragment = new GroupChatEditFragment();
			Bundle args = new Bundle();
			args.putParcelable("gcdata", thread);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.gc_info_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gc_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.gc_action_chat_options) {
			startActivity(GroupChatOptionsActivity.createIntent(this, groupId));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the group from the server; the answer arrives in onChatThreadLoaded.
	 */
	public void refresh() {
		thread.fetchThreads(this, true, false, this);
	}

	@Override
	public void onChatThreadLoaded(GroupChatThreadData loaded) {
		if (loaded == null || isFinishing()) {
			return;
		}
		thread = loaded;
		GroupChatThreadStore.getInstance().put(this, thread.number, thread);
		if (fragment != null) {
			fragment.onThreadUpdated(thread);
		}
	}

	@Override
	public void onChatThreadUpdated(GroupChatThreadData updated) {
	}

	@Override
	public void onError(int code) {
		Toast.makeText(this, getString(R.string.gc_action_failed, code), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends one group action; success reads the group again, failure tells the user.
	 */
	public void sendAction(IHttpAction action) {
		new HttpActionTask(true, this) {
			@Override
			public void onResponse(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					refresh();
				} else {
					onError(response.getCode());
				}
			}
		}.execute(action);
	}

	public boolean isMe(GroupChatMemberData member) {
		return member.getMemberId() != null && member.getMemberId().equals(AppSettings.getInstance().getLogin());
	}

	/**
	 * The actions on one member: remove, and make or unmake admin. Not offered on oneself.
	 */
	public void showMemberActions(final GroupChatMemberData member) {
		if (isMe(member)) {
			return;
		}
		final boolean admin = member.isActive();
		CharSequence[] items = new CharSequence[] { getString(R.string.gc_member_remove),
				getString(admin ? R.string.gc_member_unmake_admin : R.string.gc_member_make_admin) };
		new AlertDialog.Builder(this)
				.setTitle(member.getDisplayName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						java.util.List<String> ids = Collections.singletonList(member.getMemberId());
						if (which == 0) {
							sendAction(new RemoveMemberRequest(groupId, ids));
						} else if (admin) {
							sendAction(new RemoveAdminRequest(groupId, ids));
						} else {
							sendAction(new AddAdminRequest(groupId, ids));
						}
					}
				})
				.show();
	}

	/**
	 * Asks for the number or login of the member to add.
	 */
	public void showAddMember() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(R.string.gc_member_add_hint);
		new AlertDialog.Builder(this)
				.setTitle(R.string.gc_member_add)
				.setView(input)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String login = input.getText().toString().trim();
						if (!TextUtils.isEmpty(login)) {
							sendAction(new AddMemberRequest(groupId, new JSONArray().put(login).toString()));
						}
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	public void join() {
		sendAction(new JoinGroupRequest(groupId));
	}

	public void leave() {
		sendAction(new LeaveGroupRequest(groupId));
	}

	@Override
	public void onDone() {
		if (editedSubject != null && !TextUtils.isEmpty(editedSubject) && !editedSubject.equals(thread.name)) {
			sendAction(new SetGroupSubjectRequest(groupId, editedSubject));
		}
	}

	@Override
	public void onCancelled() {
		editedSubject = null;
		if (fragment != null) {
			fragment.onThreadUpdated(thread);
		}
	}

	@Override
	public void setSubject(String subject) {
		editedSubject = subject;
	}

	@Override
	public void deleteGroupImage() {
		File file = new File(thread.getAvatarFilePath());
		if (file.exists()) {
			file.delete();
			AppImageLoader.getInstance().deleteImage(thread.getAvatarFilePath());
		}
		sendAction(new RemoveAvatarRequest(groupId));
		if (fragment != null) {
			fragment.refreshImage();
		}
	}

	@Override
	public void saveGroupImage(String path) {
		try {
			StorageUtils.copyFile(path, thread.getAvatarFilePath());
			AppImageLoader.getInstance().deleteImage(thread.getAvatarFilePath());
			if (fragment != null) {
				fragment.refreshImage();
			}
		} catch (IOException e) {
			Log.e("GroupChatInfoActivity", "", e);
		}
	}
}

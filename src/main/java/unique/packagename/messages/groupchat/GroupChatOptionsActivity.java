package unique.packagename.messages.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.chatoptions.GroupPolicyOptionsFragment;
import app.core.BaseFragmentActivity;

/**
 * The options of a group chat (media, places, starred messages, mute, notifications, saving
 * media, the group call), opened from the group's info screen.
 */
public class GroupChatOptionsActivity extends BaseFragmentActivity {

	public static Intent createIntent(Context context, String groupId) {
		Intent intent = new Intent(context, GroupChatOptionsActivity.class);
		intent.putExtra("group_id", groupId);
		return intent;
	}

	@Override
	public Fragment getFragment() {
		GroupPolicyOptionsFragment fragment = new GroupPolicyOptionsFragment();
		Bundle args = new Bundle();
		args.putString("group_id", getIntent().getStringExtra("group_id"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.gc_options_title);
	}
}

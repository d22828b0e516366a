/*
 * Hosts a StarredMessagesFragment and passes the "all", "number" and "chattype" intent extras on
 * to it as fragment arguments.
 */
package unique.packagename.features.starredmessages;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.core.BaseFragmentActivity;

import app.starred.StarredMessagesFragment;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesActivity extends BaseFragmentActivity {
	public boolean all = false;
	public String number;

	@Override
	public Fragment getFragment() {
		String number = this.number;
		boolean all = this.all;
		// getExtras returns null for an intent without extras, so this line needs at least one
		// extra; a missing "chattype" gives null.
		PolicyOptionsChatFragment.ChatType chatType = (PolicyOptionsChatFragment.ChatType) this.getIntent().getExtras().get("chattype");

		StarredMessagesFragment messo = new StarredMessagesFragment();

		Bundle args = new Bundle();
		args.putBoolean("all", all);
		args.putString("number", number);
		args.putSerializable("chattype", chatType);
		messo.setArguments(args);
		return messo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are copied into fields before super.onCreate, so they are already set if the
		// base class calls getFragment during its onCreate.
		this.all = this.getIntent().getBooleanExtra("all", false);
		this.number = this.getIntent().getStringExtra("number");
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.contact_info_starred_messages);
	}
}

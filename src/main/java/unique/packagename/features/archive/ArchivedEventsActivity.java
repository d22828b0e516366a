package unique.packagename.features.archive;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.chat.MsgThreadsFragment;
import app.core.BaseFragmentActivity;

import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;

/**
 * The archived chats: the thread list limited to the threads the user archived.
 */
public class ArchivedEventsActivity extends BaseFragmentActivity {

	@Override
	public Fragment getFragment() {
		return MsgThreadsFragment.newInstance(MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, true);
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.archive_chat_tittle);
	}
}

package app.core;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments that can be a page of a tabbed screen or the content of a
 * {@link BaseFragmentActivity}.
 */
public abstract class BaseFragment extends Fragment implements GroupChatEventListener {

    /**
     * The title the screen shows for this fragment; null leaves the screen's own title.
     */
    @Override
    public abstract String getTitle(Context context);
}

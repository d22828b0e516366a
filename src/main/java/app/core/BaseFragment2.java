package app.core;

import android.app.Activity;

import androidx.fragment.app.ListFragment;

/**
 * Base of the app's list fragments. Like {@link BaseFragment} they can be a page of a tabbed
 * screen; each names its title.
 */
public abstract class BaseFragment2 extends ListFragment implements GroupChatEventListener {

    /**
     * Shows {@code title} as the host screen's title.
     */
    public void setTitle(CharSequence title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }
}

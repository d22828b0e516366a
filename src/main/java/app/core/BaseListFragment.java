package app.core;

import android.app.Activity;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the app's list pages. listView is the fragment's list once ensureListView has run (the
 * content view must exist, so from onViewCreated on).
 */
public abstract class BaseListFragment extends BaseFragment2 {

    public ListView listView;

    /** The adapter set last with setListAdapter. */
    public ListAdapter listAdapter;

    /** The number of unread items the page last reported. */
    public int unreadCount;

    @Override
    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        super.setListAdapter(adapter);
    }

    /**
     * Records the page's unread count; a page on screen shows it after its title.
     */
    public void setUnreadCount(int count) {
        unreadCount = count;
        Activity activity = getActivity();
        if (activity != null && isResumed()) {
            String title = getTitle(activity);
            if (title != null) {
                setTitle(count > 0 ? title + " (" + count + ")" : title);
            }
        }
    }

    /**
     * The kind of items the page lists, as the tab screens tell pages apart: 0 when it has no kind
     * of its own.
     */
    public int getContentType() {
        return 0;
    }

    /**
     * Makes listView the fragment's list.
     */
    public void ensureListView() {
        listView = getListView();
    }

    /**
     * A page without a title of its own keeps the screen's title.
     */
    @Override
    public String getTitle(Context context) {
        return null;
    }
}

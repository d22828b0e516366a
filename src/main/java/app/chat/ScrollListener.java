/*
 * Tells the fragment when the list shows its first row. Each scroll callback where position 0 is
 * the first visible item calls isListAtTop, so it can fire many times per scroll.
 */
package app.chat;

import android.widget.AbsListView;

public class ScrollListener implements AbsListView.OnScrollListener {

	public final BaseMessagesFragment fragment;

	public ScrollListener(BaseMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView l, int firstVisiblePosition, int visibleItemCount, int totalItemCount) {
		if (firstVisiblePosition == 0) {
			BaseMessagesFragment.isListAtTop(fragment);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}

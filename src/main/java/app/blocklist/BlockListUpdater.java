/*
 * Runnable that sets the activity's adapter on its list view. It shows the message layout only
 * when the adapter has no entries and hides it otherwise.
 */
package app.blocklist;

import android.view.View;

import unique.packagename.block.BlockListActivity;

/**
 * Blocked list updater
 */
public class BlockListUpdater implements Runnable {
	public final BlockListActivity activity;

	public BlockListUpdater(BlockListActivity a) {
		this.activity = a;
	}

	@Override
	public void run() {
		activity.listView.setAdapter(activity.adapter);
		if (activity.adapter.getCount() == 0) {
			activity.messageLayout.setVisibility(View.VISIBLE);
		} else {
			activity.messageLayout.setVisibility(View.GONE);
		}
	}
}

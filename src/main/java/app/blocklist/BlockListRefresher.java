/*
 * Runnable that fetches the block list for the given activity and passes it straight to the
 * activity's display routine. A JSONException is logged rather than thrown, so run never throws
 * it.
 */
package app.blocklist;

import android.util.Log;

import org.json.JSONException;

import unique.packagename.block.BlockListActivity;

/**
 * Refresher for block list
 */
public class BlockListRefresher implements Runnable {
	public final BlockListActivity activity;

	public BlockListRefresher(BlockListActivity a) {
		this.activity = a;
	}

	@Override
	public void run() {
		try {
			BlockListActivity.showBlockedContacts(activity, BlockListActivity.fetchBlockList(activity));
		} catch (JSONException e) {
			Log.e("BlockedListActivity", "problem parsing blocked list response", e);
		}
	}
}

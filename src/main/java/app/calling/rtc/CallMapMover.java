/*
 * Runnable that moves a call in the pages fragment's call map from one index key to another,
 * carries the selection with it and refreshes the pages.
 */
package app.calling.rtc;

import androidx.fragment.app.Fragment;

import com.jalvatra.sip.ISipCall;

import unique.packagename.calling.CallActivity;

public class CallMapMover implements Runnable {
	public final CallActivity activity;
	public final int fromIndex;
	public final int toIndex;
	
	public CallMapMover(CallActivity activity, int fromIndex, int toIndex) {
		this.activity = activity;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	@Override
	public void run() {
		Fragment currentPage = activity.pagesFragment;
        // Nothing happens when the fragment is null or not attached to the activity.
        if (currentPage != null && currentPage.isAdded()) {
            CallPagesFragment pagesFragment = activity.pagesFragment;
            int fromIndex = this.fromIndex;
            int toIndex = this.toIndex;
            // Removing first means a missing source key leaves the map and selection untouched,
            // while put overwrites any call already at toIndex.
            ISipCall call = pagesFragment.calls.remove(Integer.valueOf(fromIndex));
            if (call != null) {
                pagesFragment.calls.put(toIndex, call);
                // For example, moving key 2 to key 0 while page 2 is selected leaves page 0
                // selected.
                if (fromIndex == pagesFragment.selectedIndex) {
                    pagesFragment.selectedIndex = toIndex;
                }
                pagesFragment.refreshPages();
            }
        }
	}
}

package app.chat.select;

/**
 * A screen that lets the user pick several threads (MsgThreadsFragment in MULTIPLE pick mode) is
 * told each time the choice changes.
 */
public interface MultiThreadSelectedListener {
	void onThreadSelectionChanged();
}

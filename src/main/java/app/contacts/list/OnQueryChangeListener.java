package app.contacts.list;

/**
 * {@link OnQueryChangeListener} is informed that user has changed
 * query term.
 *
 */
public interface OnQueryChangeListener {
	/**
	 * Receives the new search text; an empty query means no filter.
	 */
	void onQueryChanged(String query);
}

package app.chat.picker;

import app.chat.select.MultiThreadSelectedListener;
import app.chat.selection.SelectionListener;

/**
 * A screen whose pages let the user pick targets (threads, groups, contacts), such as the forward
 * screen: the pages tell it when their choice changes (the thread lists as a
 * MultiThreadSelectedListener, the contact list as a SelectionListener).
 */
public interface PickerHost extends MultiThreadSelectedListener, SelectionListener {

	/** Shows the share button while anything is picked on any page. */
	void updateShareVisibility();

	/** The title of the picking screen. */
	String getPickerTitle();

	@Override
	default void onThreadSelectionChanged() {
		updateShareVisibility();
	}

	@Override
	default void onSelectionChanged() {
		updateShareVisibility();
	}
}

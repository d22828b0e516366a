package app.chat.picker;

/**
 * A screen whose pages let the user pick targets (threads, groups, contacts), such as the forward
 * screen: the pages tell it when their choice changes.
 */
public interface PickerHost {

	/** Shows the share button while anything is picked on any page. */
	void updateShareVisibility();

	/** The title of the picking screen. */
	String getPickerTitle();
}

package app.chat.selection;

/**
 * An activity told when the user ticks or unticks an item of a multiple-choice list it hosts.
 */
public interface SelectionListener {

	void onSelectionChanged();
}

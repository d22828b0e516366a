package app.ui.fab;

import android.view.View;
import android.view.ViewGroup;

import com.callmama.rcs.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating action button that opens a menu of smaller buttons, each with a label. The items are
 * views of rootView: addMenuItem names an item's button, label and the container holding both; the
 * button's clicks go to the menu's listener.
 */
public class FabMenu {

	public final View rootView;
	public final View.OnClickListener listener;
	/** The layout holding the items (R.id.fab_container). */
	public final ViewGroup menuLayout;
	public FloatingActionButton button;
	public boolean isOpen;
	public final List<View> items = new ArrayList<View>();

	public FabMenu(View rootView, View.OnClickListener listener) {
		this.rootView = rootView;
		this.listener = listener;
		this.menuLayout = rootView.findViewById(R.id.fab_container);
	}

	/** Adds the item whose container is containerId; clicks on its button or label choose it. */
	public void addMenuItem(int buttonId, int labelId, int containerId) {
		View container = rootView.findViewById(containerId);
		View button = rootView.findViewById(buttonId);
		View label = rootView.findViewById(labelId);
		button.setOnClickListener(listener);
		label.setOnClickListener(v -> button.performClick());
		container.setVisibility(isOpen ? View.VISIBLE : View.GONE);
		items.add(container);
	}

	/** Shows or hides the items. */
	public void setOpen(boolean open) {
		isOpen = open;
		for (View item : items) {
			item.setVisibility(open ? View.VISIBLE : View.GONE);
		}
		if (button != null) {
			button.setRotation(open ? 45f : 0f);
		}
	}
}

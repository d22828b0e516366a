package app.ui.fab;

import android.view.ViewTreeObserver;

/**
 * Before the menu is drawn the first time, its items are put in the state the menu is in (closed at
 * first); then the listener removes itself.
 */
public class FabMenuPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	public final FabMenu menu;

	public FabMenuPreDrawListener(FabMenu menu) {
		this.menu = menu;
	}

	@Override
	public boolean onPreDraw() {
		menu.menuLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		menu.setOpen(menu.isOpen);
		return true;
	}
}

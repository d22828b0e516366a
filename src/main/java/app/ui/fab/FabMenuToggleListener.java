package app.ui.fab;

import android.view.View;

/**
 * The main button of a FabMenu: opens the menu when closed, closes it when open.
 */
public class FabMenuToggleListener implements View.OnClickListener {

	public final FabMenu menu;

	public FabMenuToggleListener(FabMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onClick(View v) {
		menu.setOpen(!menu.isOpen);
	}
}

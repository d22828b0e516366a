/*
 * Builds the fixed list of five menu entries. Readers of items see them in the order they are
 * added here: profile, account, tell friends, settings, help.
 */
package app.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuItemList {
	public List<MenuItem2> items;
	public MenuItemList() {
		this.items = new ArrayList<MenuItem2>();
		items.add(new ProfileMenuItem());
		items.add(new AccountMenuItem());
		items.add(new LordaLorMenuItem());
		items.add(new SettingsMenuItem());
		items.add(new HelpMenuItem());
	}
}

package app.core.ui.layout;

import com.callmama.rcs.R;

/**
 * The layouts of the app's screens that are chosen in one place rather than by the screens.
 */
public class LayoutResolver {

	/**
	 * The launcher's layout: the app's name over the loading indicator and its text (ids loading
	 * and text_loading), which stay hidden until the first contacts sync runs.
	 */
	public static int getMainLayout() {
		return R.layout.main;
	}
}

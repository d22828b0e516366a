package app.core.links;

import android.app.Activity;

/**
 * One kind of the app's deep links: the path prefix it answers to and what it opens.
 */
public interface DeepLinkAction {

	/**
	 * Opens what the link asks for from activity; deepLinkString is the link's text after the
	 * scheme, e.g. "call?number=123&type=paid".
	 */
	void execute(Activity activity, String deepLinkString);

	/** The path prefix of the link, e.g. "settings" or "call?number=". */
	String getName();
}

package app.contact.service;

import android.content.Context;

/**
 * Holds context reference.
 * 
 */
public class ContextHolder {

	/**
	 * Context interface.
	 */
	public Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context interface.
	 */
	public ContextHolder(Context context) {
		// Keeps the given context as passed, with no null check.
		this.context = context;
	}

}

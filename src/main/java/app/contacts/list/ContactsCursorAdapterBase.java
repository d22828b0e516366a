package app.contacts.list;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

/**
 * Subclasses read contactInfoMap while binding rows. The map starts empty, so no row gets actions
 * until it is filled.
 */
public abstract class ContactsCursorAdapterBase extends androidx.cursoradapter.widget.CursorAdapter {

	/**
	 * Contact id to {@link ContactInfo}. Used for retrieving photos and to decide which contacts get actions.
	 */
	public HashMap<Long, ContactInfo> contactInfoMap = new HashMap();

	public ContactsCursorAdapterBase(Context context, Cursor c, int flags) {
		super(context, null, flags);  // no cursor on construction; it is set later
	}

}

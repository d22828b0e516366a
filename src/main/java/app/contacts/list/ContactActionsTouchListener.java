/*
 * Clears the adapter's selection and dismisses the popup when a touch lands outside it; returning
 * false lets every touch still reach the popup's normal handling.
 */
package app.contacts.list;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class ContactActionsTouchListener implements View.OnTouchListener {

	public final ContactsAdapter adapter;
	public final PopupWindow popup;

	public ContactActionsTouchListener(ContactsAdapter adapter, PopupWindow popup) {
		this.adapter = adapter;
		this.popup = popup;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			ContactsAdapter.clearSelection(adapter);
			popup.dismiss();
		}
		return false;
	}

}

/*
 * Backs the popup's cancel button: closes the popup, then clears the adapter's selection so the
 * rebind restores every row to full opacity.
 */
package app.contacts.list;

import android.view.View;
import android.widget.PopupWindow;

public class PopupDismissListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final PopupWindow popup;

	public PopupDismissListener(ContactsAdapter adapter, PopupWindow popup) {
		this.adapter = adapter;
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		popup.dismiss();
		ContactsAdapter.clearSelection(adapter);
	}

}

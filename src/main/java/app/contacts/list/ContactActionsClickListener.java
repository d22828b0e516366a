/*
 * Shows a small popup of call, video, SMS and cancel actions beside a contact row's actions
 * button, and marks that contact as selected in the adapter so the other rows dim. Each button
 * gets a listener that holds the same adapter and popup, so any action, a cancel or a touch
 * outside the popup closes it and clears the selection again.
 */
package app.contacts.list;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.callmama.rcs.R;

import unique.packagename.service.cloud.MyFirebaseMessagingService;
import lib.voip.log.AppLog;

public class ContactActionsClickListener implements View.OnClickListener {

	public final ContactsAdapter adapter;
	public final ContactsAdapter.ViewHolder holder;
	public final long contactId;

	public ContactActionsClickListener(ContactsAdapter adapter, ContactsAdapter.ViewHolder holder, long contactId) {
		this.adapter = adapter;
		this.holder = holder;
		this.contactId = contactId;
	}

	@Override
	public void onClick(View v) {
		final ContactsAdapter adapter = this.adapter;
		final Context context = holder.actionsView.getContext();
		View anchor = holder.actionsView;
		final long id = contactId;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the popup size comes only from the WRAP_CONTENT values
		// given to the PopupWindow.
		View layout = inflater.inflate(R.layout.contact_actions, null);

		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Selection is set before the popup appears; notifyDataSetChanged rebinds every row, and
		// bindView then draws all rows except this contact at low opacity.
		adapter.actionsVisible = true;
		adapter.selectedContactId = id;
		adapter.notifyDataSetChanged();

		ImageView callButton = (ImageView) layout.findViewById(R.id.contact_actions_call);
		ImageView videoButton = (ImageView) layout.findViewById(R.id.contact_actions_video);
		ImageView smsButton = (ImageView) layout.findViewById(R.id.contact_actions_sms);
		FrameLayout cancelButton = (FrameLayout) layout.findViewById(R.id.contact_actions_cancel);

		callButton.setOnClickListener(new FreeCallClickListener(adapter, id, context, popup));
		videoButton.setOnClickListener(new FreeVideoClickListener(adapter, id, context, popup));
		smsButton.setOnClickListener(new FreeSmsClickListener(adapter, id, context, popup));
		cancelButton.setOnClickListener(new PopupDismissListener(adapter, popup));

		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setAnimationStyle(R.style.contacts_actions_animation);
		// A background drawable lets the popup react to touches outside its bounds, which the
		// interceptor then sees as ACTION_OUTSIDE.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		popup.setFocusable(false);
		popup.setTouchInterceptor(new ContactActionsTouchListener(adapter, popup));

		Rect anchorViewRect = new Rect(); // in screen pixels
		// Fills the rect in screen pixels, matching the coordinate space that showAtLocation
		// expects below.
		anchor.getGlobalVisibleRect(anchorViewRect);

		int popupOffsetX = (anchorViewRect.centerX());
		int popupOffsetY = (anchorViewRect.centerY());

		String xyCoords = "Contacts: clicked at x,y: " + popupOffsetX + " , " + popupOffsetY;

		AppLog.Logger.log(xyCoords);

		MyFirebaseMessagingService.PushHelpers.dpToPx(context, 85);
		final int yOffset = MyFirebaseMessagingService.PushHelpers.dpToPx(context, 31);

		// With NO_GRAVITY the x and y place the popup's top-left corner: it starts at the center
		// of the actions view and is lifted by 31dp in pixels, e.g. center (900, 600) and yOffset
		// 93 put it at (900, 507).
		popup.showAtLocation(anchor, Gravity.NO_GRAVITY, popupOffsetX, popupOffsetY - yOffset);
	}

}

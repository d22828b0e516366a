/*
 * Handles touches on the message list view. A press while the message input has focus collapses
 * the compose area, and every touch pops the fragment's extra fragment.
 */
package app.chat;

import android.view.MotionEvent;
import android.view.View;

public class FocusTouchListener implements View.OnTouchListener {

	public final BaseMessagesFragment fragment;

	public FocusTouchListener(BaseMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN counts, so a single gesture collapses the input once and not on every
		// move event.
		if (fragment.messageInput.hasFocus() && event.getAction() == MotionEvent.ACTION_DOWN) {
			// The steps run in this order: drop focus, hide the keyboard, reset the compose focus
			// and visibility, then notify the fragment.
			fragment.messageInput.clearFocus();
			fragment.hideKeyboard();
			fragment.focusComposeInput(false);
			fragment.updateComposeVisibility(false, false);
			fragment.onFocusCleared();
		}

		fragment.popExtraFragment();

		// Returning false leaves the event unconsumed, so the view still scrolls and handles
		// clicks.
		return false;
	}
}

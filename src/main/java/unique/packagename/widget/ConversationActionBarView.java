package unique.packagename.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import android.widget.TextView;

/**
 * The toolbar header of a one-to-one chat: the peer's avatar and name, under it the peer's presence
 * or, while the peer types, the typing indicator.
 */
public class ConversationActionBarView extends ActionBarView {

	/** The peer's name. */
	public TextView titleView;

	public ConversationActionBarView(Context context) {
		this(context, null);
	}

	/** Built with the activity under the toolbar's theme overlay, which the chat reads through getContext(). */
	public ConversationActionBarView(Context context, AttributeSet attrs) {
		super(context instanceof ContextWrapper && !(context instanceof Activity)
				? ((ContextWrapper) context).getBaseContext() : context, attrs);
		titleView = titleText;
	}

	/** Shows the typing indicator in place of the presence line. */
	public void showTyping() {
		presenceView.setVisibility(View.GONE);
		typingView.setVisibility(View.VISIBLE);
		typingAnimation.start();
	}

	/** Shows the peer's presence; an empty text hides the line. */
	public void setPresenceText(String presence) {
		typingView.setVisibility(View.GONE);
		typingAnimation.stop();
		presenceView.setText(presence);
		presenceView.setVisibility(TextUtils.isEmpty(presence) ? View.GONE : View.VISIBLE);
	}
}

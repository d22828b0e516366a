package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callmama.rcs.R;

import app.chat.Emoticons;

/**
 * A row of the chat's emoticons under the compose field. A tap writes the emoticon's text at the
 * cursor of the field that has the focus, then tells the listener (the view passed has the text as
 * its tag).
 */
public class HorizontalEmotIconsPicker extends HorizontalScrollView {

	public final LinearLayout row;
	public View.OnClickListener emotIconPickedListener;

	public HorizontalEmotIconsPicker(Context context) {
		this(context, null);
	}

	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
		int width = getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width) * 2;
		int height = getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height) * 2;
		String last = null;
		for (Emoticons.Emoticon emoticon : Emoticons.getEmoticons()) {
			// several texts share one icon: the first text of each icon is offered
			if (last != null && Emoticons.getIconRes(last) == emoticon.iconRes) {
				continue;
			}
			last = emoticon.text;
			ImageView icon = new ImageView(context);
			icon.setImageResource(emoticon.iconRes);
			icon.setTag(emoticon.text);
			icon.setPadding(width / 8, height / 8, width / 8, height / 8);
			icon.setOnClickListener(this::onIconClick);
			row.addView(icon, new LinearLayout.LayoutParams(width, height));
		}
	}

	public void setEmotIconPickedListener(View.OnClickListener listener) {
		this.emotIconPickedListener = listener;
	}

	public void onIconClick(View icon) {
		String text = (String) icon.getTag();
		View focused = getRootView().findFocus();
		if (focused instanceof EditText) {
			EditText input = (EditText) focused;
			int start = Math.max(input.getSelectionStart(), 0);
			int end = Math.max(input.getSelectionEnd(), 0);
			input.getText().replace(Math.min(start, end), Math.max(start, end), text);
		}
		if (emotIconPickedListener != null) {
			emotIconPickedListener.onClick(icon);
		}
	}
}

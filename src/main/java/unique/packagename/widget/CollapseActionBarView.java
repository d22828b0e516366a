package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

/**
 * The large header over a contact's picture, shown while the app bar is expanded: the name, a
 * status line and the presence line with its icon.
 */
public class CollapseActionBarView extends LinearLayout {

	public TextView titleText;
	public TextView statusText;
	public TextView presenceText;

	public CollapseActionBarView(Context context) {
		this(context, null);
	}

	public CollapseActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.collapse_action_bar_view, this, true);
		titleText = (TextView) findViewById(R.id.collapse_bar_title);
		statusText = (TextView) findViewById(R.id.collapse_bar_status);
		presenceText = (TextView) findViewById(R.id.collapse_bar_presence);
	}

	/**
	 * Shows the icon before the presence line.
	 */
	public void setPresenceIcon(int drawableRes) {
		presenceText.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
	}
}

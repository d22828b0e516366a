package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

/**
 * The compact header of a contact or conversation shown in the toolbar: back arrow, avatar, name,
 * a status line, the presence line and a typing indicator (hidden until someone types).
 */
public class ActionBarView extends LinearLayout {

	public ImageView backView;
	public ImageView avatarView;
	public TextView titleText;
	public TextView statusText;
	public TextView presenceView;
	public View typingView;
	/** Plays while typingView is shown. */
	public AnimationDrawable typingAnimation;

	public ActionBarView(Context context) {
		this(context, null);
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.action_bar_view, this, true);
		backView = (ImageView) findViewById(R.id.back_ic);
		avatarView = (ImageView) findViewById(R.id.action_bar_avatar);
		titleText = (TextView) findViewById(R.id.action_bar_title);
		statusText = (TextView) findViewById(R.id.action_bar_status);
		presenceView = (TextView) findViewById(R.id.action_bar_presence);
		typingView = findViewById(R.id.action_bar_typing);
		typingAnimation = new AnimationDrawable();
	}
}

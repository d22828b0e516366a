package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chatoptions.BackClickListener;

/**
 * A screen's title row: a back button that closes the screen, and the title.
 */
public class TitleBar extends LinearLayout {

	public final ImageButton backButton;
	public final TextView titleView;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
		backButton.setBackgroundColor(0);
		backButton.setOnClickListener(new BackClickListener(this, context));
		addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
}

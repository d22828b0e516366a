package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's text font.
 */
public class MainTextView extends androidx.appcompat.widget.AppCompatTextView {

	public static final Typeface FONT = Typeface.create("sans-serif", Typeface.NORMAL);

	public MainTextView(Context context) {
		super(context);
		setCustomFont(this);
	}

	public MainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(this);
	}

	/**
	 * Gives any text view the app's text font, keeping its style (bold, italic).
	 */
	public static void setCustomFont(TextView view) {
		Typeface current = view.getTypeface();
		view.setTypeface(FONT, current == null ? Typeface.NORMAL : current.getStyle());
	}
}

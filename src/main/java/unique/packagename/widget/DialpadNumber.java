package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The number field of a dialpad. It remembers whether the user has touched it, so the dialpad
 * knows the user may have moved the cursor and typed into it directly.
 */
public class DialpadNumber extends AppCompatEditText {

	public boolean touched;

	public DialpadNumber(Context context) {
		super(context);
	}

	public DialpadNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setTouched(DialpadNumber number, boolean touched) {
		number.touched = touched;
	}

	public boolean isTouched() {
		return touched;
	}
}

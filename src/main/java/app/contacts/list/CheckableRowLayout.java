package app.contacts.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that a multiple-choice ListView can check: the checked state is kept here and shown
 * by the row's Checkable children (a check box).
 */
public class CheckableRowLayout extends LinearLayout implements Checkable {

	public boolean checked;

	public CheckableRowLayout(Context context) {
		super(context);
	}

	public CheckableRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		applyChecked(this, checked);
	}

	public static void applyChecked(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				applyChecked((ViewGroup) child, checked);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}

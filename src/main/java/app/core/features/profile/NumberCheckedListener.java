package app.core.features.profile;

import android.widget.RadioGroup;

import unique.packagename.features.profile.UserDidNumberActivity;

/**
 * A number picked on the caller-ID screen that differs from the one in use closes the screen,
 * which returns it.
 */
public class NumberCheckedListener implements RadioGroup.OnCheckedChangeListener {

	public final UserDidNumberActivity activity;

	public NumberCheckedListener(UserDidNumberActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (activity.buttons == null || activity.buttons.isEmpty() || checkedId == -1) {
			return;
		}
		if (group.findViewById(checkedId) != activity.buttons.get(activity.checkedIndex)) {
			activity.finish();
		}
	}
}

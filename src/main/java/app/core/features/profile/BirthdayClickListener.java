package app.core.features.profile;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.UserProfileOld;

/**
 * Opens the date picker for the birthday on the details screen, at the stored birthday when there
 * is one; the screen saves the picked date (datePickerMode -1).
 */
public class BirthdayClickListener implements View.OnClickListener {

	public final DetailsActivity activity;

	public BirthdayClickListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		Date birthday = activity.profile.getBirthday();
		if (birthday != null && !UserProfileOld.isValidBirthday(birthday)) {
			calendar.setTime(birthday);
		}
		activity.datePickerMode = -1;
		new DatePickerDialog(activity, activity, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}

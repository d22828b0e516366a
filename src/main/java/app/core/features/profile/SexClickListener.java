package app.core.features.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.callmama.rcs.R;

import app.profile.ProfileEditor;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileEntry;

/**
 * Lets the user choose female or male on the details screen; the choice ("f" or "m") is stored at
 * once and shown.
 */
public class SexClickListener implements View.OnClickListener {

	public static final String[] VALUES = {"f", "m"};

	public final DetailsActivity activity;

	public SexClickListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String[] labels = {activity.getString(R.string.profile_sex_female), activity.getString(R.string.profile_sex_male)};
		new AlertDialog.Builder(activity)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProfileEditor editor = (ProfileEditor) activity.getSaveAction();
						editor.editor.putString(MyProfileEntry.SEX.name(), VALUES[which]);
						editor.editor.commit();
						DetailsActivity.triggerRefresh(activity);
					}
				})
				.show();
	}
}

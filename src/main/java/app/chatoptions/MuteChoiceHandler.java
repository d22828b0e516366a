/*
 * Handles the mute dialog's buttons. On OK it computes the mute end time from the chosen period,
 * stores the period, end time and the dialog's checkbox state in the fragment's policy, saves the
 * policy and refreshes the views. Cancel only refreshes the views.
 */
package app.chatoptions;

import android.content.DialogInterface;

import java.util.Calendar;
import java.util.Date;

import app.callutil.DateFormatter;

import unique.packagename.features.policies.Policy;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * Choice handler for mute dialog
 */
public class MuteChoiceHandler implements MuteDialogFragment.MuteChoiceListener {
	public final PolicyOptionsChatFragment fragment;
	public final MuteDialogFragment muteDialog;

	public MuteChoiceHandler(PolicyOptionsChatFragment f, MuteDialogFragment m) {
		this.fragment = f;
		this.muteDialog = m;
	}

	@Override
	public void onChoice(int which) {
		// The end time starts from now. Choice 0 adds 8 hours, 1 adds 7 days and 2 adds one year,
		// so at 10:00 choice 0 gives 18:00 the same day. With no choice made (-1), the end time
		// stays at now.
		Date muteDate = Calendar.getInstance().getTime();
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			switch (muteDialog.selectedChoice) {
			case 0:
				muteDate = DateFormatter.addHours(muteDate, 8);
				break;
			case 1:
				muteDate = DateFormatter.addDays(muteDate, 7);
				break;
			case 2:
				muteDate = DateFormatter.addYears(muteDate, 1);
				break;
			}

			Policy p = fragment.policy;
			p.muteDatePeriod = muteDialog.selectedChoice;
			p.muteDate = muteDate;
			p.showNotifications = muteDialog.muted;
			p.save();

			fragment.refreshViews();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			fragment.refreshViews();
			break;
		}
	}
}

/*
 * Click handler that closes the bonus activity it was built with by calling finish on it.
 */
package app.balance.bonus;

import android.view.View;

import unique.packagename.features.balance.bonus.BonusGetActivity;

public class BonusCloseListener implements View.OnClickListener {
	public final BonusGetActivity activity;

	public BonusCloseListener(BonusGetActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

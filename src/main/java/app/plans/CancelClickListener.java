/*
 * Cancel button listener that does nothing, so the dialog closes and the task never runs.
 */
package app.plans;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener
{
	public CancelClickListener(PlanInfoFragment planInfoFragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}

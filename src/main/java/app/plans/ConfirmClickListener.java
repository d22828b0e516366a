/*
 * Runs the task from showConfirm when the dialog's positive button is pressed.
 */
package app.plans;

import android.content.DialogInterface;

import app.plans.task.BuyPlanTask;

public class ConfirmClickListener implements DialogInterface.OnClickListener
{
	public final BuyPlanTask	cancelTask;

	public ConfirmClickListener(PlanInfoFragment planInfoFragment, BuyPlanTask cancelPlanTask) {
		cancelTask = cancelPlanTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// An AsyncTask executes only once, so each click must supply a new task.
		cancelTask.execute();
	}
}

/*
 * Starts a buy of the owner's plan only after confirmation: a click builds a BuyPlanTask that
 * reports to the fragment's cancelListener and hands it to the confirm dialog, which runs it on
 * Confirm.
 */
package app.plans;

import android.view.View;

import app.plans.task.BuyPlanTask;

public class BuyClickListener implements View.OnClickListener {
	
	public final PlanInfoFragment owner;

	public BuyClickListener(PlanInfoFragment planInfoFragment) {
		owner = planInfoFragment;
	}

	@Override
	public void onClick(View v)
	{
		BuyPlanTask cancelTask = new BuyPlanTask(owner.cancelListener, owner.plan.id, owner.context);
		PlanInfoFragment.showConfirm(owner, cancelTask);
	}
}

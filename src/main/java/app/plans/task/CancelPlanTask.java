/*
 * Same request, dialog and numeric-error handling as BuyPlanTask, but sends the "cancelPlan"
 * action for the plan id.
 */
package app.plans.task;

import android.content.Context;

public class CancelPlanTask extends BuyPlanTask{

    public CancelPlanTask(PlanResultListener listener, int planId, Context context) {
        super(listener, planId, context);
    }

    @Override
    public String getAction() {
        return "cancelPlan";
    }

}

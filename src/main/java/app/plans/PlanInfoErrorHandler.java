/*
 * Handles the outcome of a buy or cancel task started from PlanInfoFragment. On success it checks
 * the returned id against the shown plan, then confirms, updates the buttons, refreshes the
 * balance and fetches the plan again. On failure it maps a numeric code to a message.
 */
package app.plans;

import android.widget.Toast;

import com.callmama.rcs.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.features.AppComponent;
import app.plans.task.GetPlanTask;
import app.plans.task.PlanResultListener;

import lib.voip.log.AppLog;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class PlanInfoErrorHandler implements PlanResultListener {
	public final PlanInfoFragment	owner;

	public PlanInfoErrorHandler(PlanInfoFragment planInfoFragment) {
		owner = planInfoFragment;
	}

	@Override
	public void handleSuccess(String response)
	{
		try {
			AppLog.debug("PlanInfoActivity response: " + response);
			JSONObject jsonObject = new JSONObject(response);
			int id = jsonObject.getInt("id");

			// A response for another plan id is ignored without any message.
			if (owner.plan.id == id)
			{ // valid
				PlanInfoFragment.showMessage(owner, "Transaction has been accomplished");
				owner.plan.featured = jsonObject.optBoolean("av");
				// Runs before the new "ex" description is stored, so the time text uses the old
				// description until the handler of the new fetch calls updateTimeLeft again.
				owner.updateActions();
				
				IBalanceHandler settingsStore = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
				settingsStore.handleAction(owner.getActivity(), IBalanceHandler.OnAction.REFRESH, "");
				owner.plan.description = jsonObject.getString("ex");
				GetPlanTask getPlanTask = new GetPlanTask(owner.fetchListener, owner.plan.id);
				getPlanTask.execute();
			}

		}
		catch (JSONException e) {
			AppLog.logException(e);
		}

	}

	@Override
	public void handleFailure(String response) {
		// The response must be a numeric code, or parseInt throws NumberFormatException; codes
		// other than 442 and 999 show nothing.
		switch (Integer.parseInt(response))
		{
		case 442:
			// show not enough message
			PlanInfoFragment.showMessage(owner, owner.getString(R.string.plan_info_not_enough_money));
			break;
			
		case 999:
		{
			String message = owner.getString(R.string.plan_info_cannot_connect_with_server);
			final Toast toast = Toast.makeText(owner.context, message, Toast.LENGTH_LONG);
			toast.show();
		}
		break;
		default:
			break;
		}

	}
}

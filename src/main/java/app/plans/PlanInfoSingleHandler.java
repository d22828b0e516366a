/*
 * Fills the info screen from a GetPlanTask response: the "tp" array gives the tag list and the
 * time text, which is stored in the plan's imageUrl before updateTimeLeft shows it.
 */
package app.plans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plans.task.PlanResultListener;

import lib.voip.log.AppLog;

public class PlanInfoSingleHandler implements PlanResultListener {
	public final PlanInfoFragment owner;

	public PlanInfoSingleHandler(PlanInfoFragment planInfoFragment) {
		owner = planInfoFragment;
	}

	@Override
	public void handleSuccess(final String response) {
		AppLog.debug("xxxA Single =" + response);
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(response);
			JSONArray timePlans = jsonObject.getJSONArray("tp");
			ArrayList<String> tags = PlanInfoFragment.parseNames(timePlans);

			owner.setListAdapter(new PlanInfoAdapter(owner.context, tags));
			owner.plan.imageUrl = PlanInfoFragment.formatTimeLeft(owner.context, timePlans);
			owner.updateTimeLeft();
		}
		catch (JSONException e)
		{
			// A missing "tp" leaves everything as it was; a later failure can leave the new list
			// set without new time text.
			AppLog.logException(e);
		}
	}

	@Override
	public void handleFailure(String response)
	{
	}
}

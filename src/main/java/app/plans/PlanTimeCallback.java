package app.plans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plans.task.PlanResultListener;

import lib.voip.log.AppLog;

import unique.packagename.features.plans.Plan;

/**
 * Fills one list row's remaining-time text, while the row still shows the plan, and caches the time text and tag names on the plan.
 */
public class PlanTimeCallback implements PlanResultListener {
	public final PlansAdapter	outer;
	public final PlansAdapter.PlanViewHolder	holder;
	public final Plan			plan;

	public PlanTimeCallback(PlansAdapter plansAdapter, PlansAdapter.PlanViewHolder holder,
			Plan plan) {
		outer = plansAdapter;
		this.holder = holder;
		this.plan = plan;
	}

	@Override
	public void handleSuccess(String response) {
		// On a parse failure, imageUrl is set to "" and tags stay null, since these assignments
		// run after the catch.
		String timeLeftStr = "";
		ArrayList<String> tags = null;
		try
		{
			AppLog.debug("GetSinglePlanAsyncTask response: " + response);
			JSONObject jsonObject = new JSONObject(response);
			JSONArray timePlans = jsonObject.getJSONArray("tp");

			timeLeftStr = PlanInfoFragment.formatTimeLeft(outer.context, timePlans);
			// a row recycled for another plan meanwhile keeps that plan's text
			if (holder.plan == plan)
				outer.bindTimeLeft(holder, timeLeftStr, plan.description);
			tags = PlanInfoFragment.parseNames(timePlans);
		}
		catch (JSONException e)
		{
			AppLog.logException(e);
		}

		// Caching the text here lets later binds of this plan skip the fetch.
		plan.imageUrl = timeLeftStr;
		plan.tags = tags;
		AppLog.debug("PlansAdapter Time left : " + timeLeftStr);
	}

	@Override
	public void handleFailure(String response) {

	}
}

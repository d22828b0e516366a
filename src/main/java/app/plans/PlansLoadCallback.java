/*
 * Turns a JSON array of plans into Plan objects, then installs a new PlansAdapter and the item
 * click listener on the fragment's list.
 */
package app.plans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plans.task.PlanResultListener;

import lib.voip.log.AppLog;

import unique.packagename.features.plans.Plan;

public class PlansLoadCallback implements PlanResultListener
{
	public final PlansFragment	fragment;

	public PlansLoadCallback(PlansFragment plansFragment)
	{
		fragment = plansFragment;
	}

	@Override
	public void handleSuccess(String response)
	{
		try
		{
			ArrayList<Plan> plans = new ArrayList<Plan>();

			// The response must be a JSON array. Short keys map to Plan fields, for example "n" to
			// address and "ds" to name, and "sc" becomes the longitude shown as the price.
			JSONArray jsonArray = new JSONArray(response);
			for (int ind = 0; ind < jsonArray.length(); ind++)
			{
				Plan plan = new Plan();
				JSONObject jsonObject = jsonArray.getJSONObject(ind);

				plan.address = jsonObject.getString("n");
				plan.name = jsonObject.getString("ds");
				plan.id = jsonObject.getInt("id");
				// Only "pr" and "dl" are optional, defaulting to false and 0. Any other missing
				// key throws, logs the error and leaves the list as it was.
				plan.recommended = jsonObject.optBoolean("pr");
				plan.category = jsonObject.getInt("pn");
				plan.latitude = jsonObject.getDouble("pc");
				plan.longitude = jsonObject.getDouble("sc");
				plan.enabled = jsonObject.getBoolean("a");
				plan.featured = jsonObject.getBoolean("av");
				plan.description = jsonObject.getString("ex");
				plan.sortOrder = jsonObject.optInt("dl");

				plans.add(plan);
			}

			fragment.planAdapter = new PlansAdapter(plans, fragment.activity);
			fragment.setListAdapter(fragment.planAdapter);
			fragment.getListView().setOnItemClickListener(fragment.itemClickListener);
		}
		catch (JSONException e)
		{
			AppLog.error("Error while parsing response Plan JSON", e);
		}
	}

	@Override
	public void handleFailure(String response)
	{
	}
}

/*
 * Requests a single plan. Its parameters are the action name under "m" and a JSON object holding
 * the plan id under "pm", for example m=getPlan and pm={"id":7}.
 */
package app.plans.task;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanTask extends PlanAsyncTask
{

	/**
	 * Sent as the "id" value; the buy and cancel subclasses reuse it.
	 */
	public int planId;

	public GetPlanTask(PlanResultListener callback,int planId)
	{
		super(callback);
		this.planId = planId;

	}

	@Override
	public String getAction() {
		return "getPlan";
	}

	@Override
    public List<NameValuePair> buildParams()
    {
		LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", getAction()));

		JSONObject param = new JSONObject();
		try
        {
			param.put("id", planId);

			params.add(new BasicNameValuePair("pm", param.toString()));
		}
        catch (JSONException ex)
        {
			Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", ex);
			// Returning null makes doInBackground skip the request and return "001".
			return null;
		}

		return params;
	}

}

/*
 * Builds the form body that creates a group from a subject, the account's display name and a
 * member list given as JSON array text. A reply that parses as a JSON object with mid and id
 * becomes OK with those two strings. A bare integer reply becomes a FAIL with that code, and any
 * other reply fails with 999.
 */
package chat.http.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

public class AddGroupRequest extends JsonActionRequest
{
	public final String subject;
	public final String memberList;

	public AddGroupRequest(String subject, String memberList)
	{
		this.subject = subject;
		this.memberList = memberList;
	}

	@Override
	public JSONObject getJsonBody()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("gs", subject);
			AppSettings acc = (AppSettings) VippieApplication.getAccount();
			jObj.put("dn", acc.getDisplayName());
			// memberList must be JSON array text such as ["1","2"]; malformed text throws
			// JSONException, so the body comes back null.
			jObj.put("gm", new JSONArray(memberList));
			return jObj;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers)
	{
		try
		{
			JSONObject jObj = new JSONObject(response);
			return new HttpActionResponse(Status.OK, new String[] { jObj.getString("mid"), jObj.getString("id") });
		}
		catch (JSONException e)
		{
		}
		try
		{
			return new HttpActionResponse(Status.FAIL, Integer.parseInt(response));
		}
		catch (NumberFormatException ex)
		{
		}

		return new HttpActionResponse(Status.FAIL, 999);
	}

	@Override
	public String getActionName()
	{
		return "addGroup";
	}
}

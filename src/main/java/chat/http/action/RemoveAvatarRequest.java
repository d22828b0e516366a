/*
 * Builds the delAvatar form body from the numeric group id, the account display name and mid set
 * to true. The inherited reply parsing makes the OK payload the reply's mid string.
 */
package chat.http.action;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;

public class RemoveAvatarRequest extends JsonActionRequest
{
	public final String groupId;

	public RemoveAvatarRequest(String groupId)
	{
		this.groupId = groupId;
	}

	@Override
	public JSONObject getJsonBody()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("id", Long.parseLong(groupId));
			AppSettings acc = (AppSettings) VippieApplication.getAccount();
			jObj.put("dn", acc.getDisplayName());
			jObj.put("mid", true);
			return jObj;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	@Override
	public String getActionName()
	{
		return "delAvatar";
	}
}

/*
 * Builds the addMember form body from the numeric group id, the account's display name, the
 * members parsed from JSON array text, and mid set to true, then uses the inherited reply parsing.
 */
package chat.http.action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;

public class AddMemberRequest extends JsonActionRequest
{
	public final String groupId;
	public String memberIds;

	public AddMemberRequest(String groupId, String memberIds)
	{
		this.groupId = groupId;
		this.memberIds = memberIds;
	}

	@Override
	public JSONObject getJsonBody()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			// groupId must be decimal text; parseLong turns "42" into the JSON number 42.
			jObj.put("id", Long.parseLong(groupId));
			AppSettings acc = (AppSettings) VippieApplication.getAccount();
			jObj.put("dn", acc.getDisplayName());
			jObj.put("gm", new JSONArray(memberIds));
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
		return "addMember";
	}
}

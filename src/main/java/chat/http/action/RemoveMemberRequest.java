/*
 * Builds the delMember form body from the numeric group id, the account display name, the member
 * id list and mid set to true. AddAdminRequest and RemoveAdminRequest reuse this body and change
 * only the action name.
 */
package chat.http.action;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;

public class RemoveMemberRequest extends JsonActionRequest
{
	public final String groupId;
	public final List<String> memberIds;

	public RemoveMemberRequest(String groupId, List<String> memberIds)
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
			jObj.put("id", Long.parseLong(groupId));
			AppSettings acc = (AppSettings) VippieApplication.getAccount();
			jObj.put("dn", acc.getDisplayName());
			// Unlike AddMemberRequest, the members arrive as a List rather than as JSON array
			// text.
			jObj.put("gm", memberIds);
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
		return "delMember";
	}
}

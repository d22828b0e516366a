/*
 * Builds the setGroupSubject form body from the numeric group id, the account display name, the
 * new subject under gs and mid set to true. The subject uses the same key as in AddGroupRequest.
 * The inherited reply parsing returns a one-element array holding mid.
 */
package chat.http.action;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;

public class SetGroupSubjectRequest extends JsonActionRequest
{
	public final String groupId;
	public final String subject;

	public SetGroupSubjectRequest(String groupId, String subject)
	{
		this.groupId = groupId;
		this.subject = subject;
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
			jObj.put("gs", subject);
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
		return "setGroupSubject";
	}
}

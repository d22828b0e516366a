/*
 * Builds the confMessage form body from a numeric chat id, the account display name and a numeric
 * member id. The reply is compared with the literal text 200, which gives OK with no payload. Any
 * other text, including null, is passed back unchanged as the FAIL payload.
 */
package chat.http.action;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

public class ConfirmMessageRequest extends JsonActionRequest
{
	public final String chatId;
	public String memberId;

	public ConfirmMessageRequest(String chatId, String memberId)
	{
		this.chatId = chatId;
		this.memberId = memberId;
	}

	@Override
	public JSONObject getJsonBody()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("id", Long.parseLong(chatId));
			AppSettings acc = (AppSettings) VippieApplication.getAccount();
			jObj.put("dn", acc.getDisplayName());
			// Here mid carries the parsed memberId rather than the true flag that the other group
			// actions send.
			jObj.put("mid", Long.parseLong(memberId));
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
		if ("200".equals(response))
			return new HttpActionResponse(Status.OK, null);
		else
			return new HttpActionResponse(Status.FAIL, response);
	}

	@Override
	public String getActionName()
	{
		return "confMessage";
	}
}

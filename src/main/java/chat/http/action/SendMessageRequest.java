/*
 * Builds the sendMessage form body from the numeric chat id, the account display name, the message
 * text under mb and mid set to true. A JSONException yields null, and the reply goes through the
 * inherited mid parsing.
 */
package chat.http.action;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;

public class SendMessageRequest extends JsonActionRequest
{
	public final String chatId;
	public String messageBody;

	public SendMessageRequest(String chatId, String messageBody)
	{
		this.chatId = chatId;
		this.messageBody = messageBody;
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
			// messageBody is sent exactly as given, without trimming or a length check.
			jObj.put("mb", messageBody);
			jObj.put("mid", true);
			return jObj;
		}
		catch (JSONException e)
		{
		}
		return null;
	}

	@Override
	public String getActionName()
	{
		return "sendMessage";
	}
}

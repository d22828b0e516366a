/*
 * Requests information on one message, with the numeric chat id under id and the message id under
 * mid. A reply that parses as a JSON array is returned whole as the OK payload. Otherwise a bare
 * integer reply becomes the FAIL code, and anything else fails with 999.
 */
package chat.http.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

public class GetMessageInfoRequest extends JsonActionRequest
{
	public String chatId;
	public String messageId;

	/**
	 * The second argument is stored as messageId, whatever its parameter name.
	 */
	public GetMessageInfoRequest(String chatId, String memberId)
	{
		this.chatId = chatId;
		this.messageId = memberId;
	}

	@Override
	public JSONObject getJsonBody()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("id", Long.parseLong(chatId));
			jObj.put("mid", Long.parseLong(messageId));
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
			return new HttpActionResponse(Status.OK, new JSONArray(response));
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
		return "getMessageInfo";
	}
}

/*
 * Asks for a group's details with getGroup, sending only the numeric id. If a thread was given,
 * the reply JSON is parsed into that same object; otherwise a new thread is built from the id and
 * the reply. A JSON error is logged, then the reply is tried as an integer error code, with 999 as
 * the fallback.
 */
package chat.http.action;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

public class GetGroupRequest extends JsonActionRequest
{
	public GroupChatThreadData thread;
	public String groupId;

	public GetGroupRequest(String groupId)
	{
		this.groupId = groupId;
	}

	/**
	 * The group id comes from thread.number, so the thread must already carry its number.
	 */
	public GetGroupRequest(GroupChatThreadData thread)
	{
		this.groupId = thread.number;
		this.thread = thread;
	}

	@Override
	public JSONObject getJsonBody()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("id", Long.parseLong(groupId));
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
			GroupChatThreadData chatThreadData;
			if (thread != null)
			{
				chatThreadData = thread;
				chatThreadData.parseFromJson(new JSONObject(response));
			}
			else
			{
				chatThreadData = new GroupChatThreadData(groupId, new JSONObject(response));
			}
			return new HttpActionResponse(Status.OK, chatThreadData);
		}
		catch (JSONException e)
		{
			Log.e("GroupChatAction", "", e);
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
		return "getGroup";
	}
}

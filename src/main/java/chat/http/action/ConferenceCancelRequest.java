/*
 * Reuses the conference invite URL, headers and thread, but sends a PUT whose body names a single
 * member. The body is a JSON array holding one object whose pid is the member's extra value, like
 * [{"pid":...}]. Any reply, whatever its text, is reported as OK with the thread.
 */
package chat.http.action;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

public class ConferenceCancelRequest extends InviteToConferenceRequest
{
	public final GroupChatMemberData member;

	public ConferenceCancelRequest(GroupChatThreadData thread, GroupChatMemberData member)
	{
		super(thread);
		this.member = member;
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.PUT;
	}

	@Override
	public HttpEntity getRequestBody()
	{
		try
		{
			JSONArray params = new JSONArray();

			JSONObject aaresParam = new JSONObject();
			aaresParam.put("pid", member.extra);
			params.put(aaresParam);

			// On a JSON or encoding error, the exception is logged and null is returned instead of
			// a body.
			return new StringEntity(params.toString());
		}
		catch (UnsupportedEncodingException | JSONException e)
		{
			Log.e("GcJoinConferenceCance", "", e);
		}

		return null;
	}

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers)
	{
		return new HttpActionResponse(Status.OK, thread);
	}
}

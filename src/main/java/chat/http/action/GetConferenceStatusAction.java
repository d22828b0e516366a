/*
 * Fetches a group's conference status with a bodyless GET to
 * /groupchat/<number>/conference/status. The headers carry Basic credentials, the User-Agent and
 * the group number. Each reply entry under gm is applied to the thread as a MEMBER and each under
 * gg as a GUEST. The same thread object is returned, so callers see it updated in place.
 */
package chat.http.action;

import android.content.Context;
import android.util.Base64;

import common.http.HttpRequestSender;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData.Type;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;

public class GetConferenceStatusAction implements IHttpAction
{
	public GroupChatThreadData thread;

	public GetConferenceStatusAction(GroupChatThreadData thread)
	{
		this.thread = thread;
	}

	@Override
	public String getUrl()
	{
		return VippieApplication.getDataManager().buildUrl(new StringBuilder("/groupchat/").append(thread.number).append("/conference/status").toString());
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.GET;
	}

	@Override
	public HttpEntity getRequestBody()
	{
		return null;
	}

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		AppSettings acc = (AppSettings) VippieApplication.getAccount();

		final String plainCreds = String.format("%s:%s", acc.getLogin(), acc.getPassword());
		Map<String, String> headers = new HashMap<String, String>();
		// Credentials are login:password, Base64 encoded with NO_WRAP so the header value has no
		// line break; getBytes uses the platform default charset.
		headers.put("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(plainCreds.getBytes(), Base64.NO_WRAP)).toString());
		headers.put("User-Agent", HttpRequestSender.getUserAgent());

		headers.put("groupId", thread.number);

		return headers;
	}

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers)
	{
		try
		{
			JSONObject root = new JSONObject(response);
			JSONArray gmArr = root.getJSONArray("gm");
			for (int i = 0; i < gmArr.length(); i++)
			{
				JSONObject o = gmArr.getJSONObject(i);
				thread.setMemberDetails(o, Type.MEMBER);
			}

			// Both gm and gg must be present. If gg is missing, the members are already applied
			// when the throw sends control to the failure path.
			gmArr = root.getJSONArray("gg");
			for (int i = 0; i < gmArr.length(); i++)
			{
				JSONObject o = gmArr.getJSONObject(i);
				thread.setMemberDetails(o, Type.GUEST);
			}
			return new HttpActionResponse(Status.OK, thread);

		}
		catch (JSONException e)
		{
		}

		// A reply that is not JSON but a bare integer, such as 403, becomes a FAIL with that code;
		// anything else fails with 999.
		try
		{
			return new HttpActionResponse(Status.FAIL, Integer.parseInt(response));
		}
		catch (NumberFormatException ex)
		{
		}

		return new HttpActionResponse(Status.FAIL, 999);
	}
}

/*
 * Starts a group conference by POSTing to /groupchat/<number>/conference/invite. The body lists
 * each thread member except the logged-in user, and the headers carry Basic credentials, the
 * User-Agent and the group number. Each entry of the reply's gm and gg arrays goes to
 * thread.updateCallMember, and the updated thread is the OK payload. ConferenceCancelRequest
 * extends this class and keeps its URL, headers and thread.
 */
package chat.http.action;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import common.http.HttpRequestSender;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;

public class InviteToConferenceRequest implements IHttpAction
{
	public GroupChatThreadData thread;

	public InviteToConferenceRequest(GroupChatThreadData thread)
	{
		this.thread = thread;
	}

	@Override
	public String getUrl()
	{
		return VippieApplication.getDataManager().buildUrl(new StringBuilder("/groupchat/").append(thread.number).append("/conference/invite").toString());
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	@Override
	public HttpEntity getRequestBody()
	{
		try
		{
			JSONArray gmArr = new JSONArray();
			AppSettings acc = (AppSettings) VippieApplication.getAccount();
			String userNum = acc.getLogin();
			// invite every member except the current user
			for (GroupChatMemberData mem : thread.getMembers())
			{
				// Members are matched to the account login by string equality. With login 100 and
				// members 100, 200 and 300, only 200 and 300 are added, each as an object under
				// key l.
				if (mem.getMemberId().equals(userNum))
					continue;
				gmArr.put(new JSONObject().put("l", mem.getMemberId()));
			}
			JSONObject params = new JSONObject();
			params.put("gm", gmArr);
			// The entity holds the plain JSON text, such as {"gm":[...]}, and not the form-encoded
			// pair that JsonActionRequest sends.
			return new StringEntity(params.toString());

		}
		catch (UnsupportedEncodingException | JSONException e)
		{
			Log.e("GcJoinToConferenceR", "", e);
		}

		return null;
	}

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		AppSettings acc = (AppSettings) VippieApplication.getAccount();

		final String plainCreds = String.format("%s:%s", acc.getLogin(), acc.getPassword());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(plainCreds.getBytes(), Base64.NO_WRAP)).toString());
		headers.put("User-Agent", HttpRequestSender.getUserAgent());

		// The groupId header repeats the group number already in the URL path.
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
				thread.updateCallMember(o);
			}

			// Members and guests go through the same update call, whereas the status action tags
			// them MEMBER and GUEST. A missing gg array sends the reply to the failure path.
			gmArr = root.getJSONArray("gg");
			for (int i = 0; i < gmArr.length(); i++)
			{
				JSONObject o = gmArr.getJSONObject(i);
				thread.updateCallMember(o);
			}
			return new HttpActionResponse(Status.OK, thread);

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
}

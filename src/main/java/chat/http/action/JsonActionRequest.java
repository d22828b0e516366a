/*
 * Base for group actions sent as a form POST to /gch.ashx. Each subclass supplies an action name
 * and a JSON object, and the body becomes two url-encoded UTF-8 fields: gm with the name and pm
 * with the object's text. A Basic Authorization header is built from the account login and
 * password. The default handler expects a JSON object with mid and returns it in a one-element
 * array.
 */
package chat.http.action;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;

public abstract class JsonActionRequest implements IHttpAction
{
	@Override
	public String getUrl()
	{
		return VippieApplication.getDataManager().buildUrl("/gch.ashx");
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
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			// Fields go in the order gm then pm. For example, joinGroup for group 42 sends
			// gm=joinGroup and a pm value holding JSON text with id 42.
			params.add(new BasicNameValuePair("gm", getActionName()));
			params.add(new BasicNameValuePair("pm", getJsonBody().toString()));
			String reqBody = "request body:" + params;
			return new UrlEncodedFormEntity(params, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return null;
	}

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		AppSettings acc = (AppSettings) VippieApplication.getAccount();

		final String plainCreds = String.format("%s:%s", acc.getLogin(), acc.getPassword());
		Map<String, String> headers = new HashMap<String, String>();
		// Unlike the conference actions, this adds no User-Agent or groupId header.
		headers.put("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(plainCreds.getBytes(), Base64.NO_WRAP)).toString());

		return headers;
	}

	public abstract JSONObject getJsonBody();

	public abstract String getActionName();

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers)
	{
		try
		{
			JSONObject jObj = new JSONObject(response);
			return new HttpActionResponse(Status.OK, new String[] { jObj.getString("mid") });
		}
		catch (JSONException e)
		{
		}
		// A non-JSON reply that is a bare integer becomes FAIL with that number. Any other text,
		// including JSON that lacks mid, ends in FAIL with 999.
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

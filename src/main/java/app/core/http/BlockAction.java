package app.core.http;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.settings.callbacks.AppSettings;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * The user's block list on the server ({@code /block.ashx}, form l, p, a, n): with a number it
 * blocks (a=add) or unblocks (a=del) that number, without one it reads the list (a=get). The
 * server answers the list after the change, {"in":["number",...]}; the body is that text.
 */
public class BlockAction implements IHttpAction {

	public final boolean block;
	public final String number;

	public BlockAction(boolean block, String number) {
		this.block = block;
		this.number = number;
	}

	public final String operation() {
		if (number == null) {
			return "get";
		}
		return block ? "add" : "del";
	}

	@Override
	public String getUrl() {
		return VippieApplication.getDataManager().buildUrl("/block.ashx");
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		if (responseBody == null || !responseBody.trim().startsWith("{")) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, (Object) responseBody);
		}
		return new HttpActionResponse(HttpActionResponse.Status.OK, (Object) responseBody);
	}

	@Override
	public HttpEntity getRequestBody() {
		AppSettings settings = (AppSettings) VippieApplication.getAccount();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("l", settings.getLogin()));
		form.add(new BasicNameValuePair("p", settings.getPassword()));
		form.add(new BasicNameValuePair("a", operation()));
		if (number != null) {
			form.add(new BasicNameValuePair("n", number));
		}
		try {
			return new UrlEncodedFormEntity(form, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}
}

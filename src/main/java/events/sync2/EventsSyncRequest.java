package events.sync2;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The history of one thread: getList of /ch.ashx with pm {"n": the thread's number}, the newest 500
 * events. Without force, only what changed since lastModified.
 */
public class EventsSyncRequest extends EventDownloadAction {

	public final String userKey;
	public final boolean force;

	public EventsSyncRequest(String userKey, Context context, String lastModified, boolean force) {
		super(context, false);
		this.userKey = userKey;
		this.force = force;
		this.recordStart = 0;
		this.recordEnd = 500;
		this.ifModifiedSince = force ? null : lastModified;
	}

	@Override
	public StringEntity getRequestBody() {
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
			parameters.add(new BasicNameValuePair("cm", command));
			JSONObject pm = new JSONObject();
			pm.put("n", userKey);
			parameters.add(new BasicNameValuePair("pm", pm.toString()));
			return new UrlEncodedFormEntity(parameters, "UTF-8");
		} catch (UnsupportedEncodingException | JSONException e) {
			return null;
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = super.getHeaders(context);
		if (TextUtils.isEmpty(ifModifiedSince)) {
			headers.remove("If-Modified-Since");
		}
		return headers;
	}
}

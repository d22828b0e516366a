package events.sync2;

import android.content.ContentValues;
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

import app.events.ThreadsContract;
import unique.packagename.http.HttpActionResponse;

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

	/**
	 * Once the server's total for the thread fits in what was asked, its whole history is here: the
	 * thread's sync is finished (the chat asks for no more of it).
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseData, Map<String, String> responseHeaders) {
		HttpActionResponse response = super.getActionResponse(responseData, responseHeaders);
		String[] total = response.getValues();
		if (response.getStatus() == HttpActionResponse.Status.OK && total != null && total.length > 0
				&& total[0].matches("\\d+") && Integer.parseInt(total[0]) <= recordEnd) {
			ContentValues values = new ContentValues();
			values.put("th_sync_finished", 1);
			context.getContentResolver().update(ThreadsContract.THREADS_URI, values, "th_number=?", new String[] { userKey });
		}
		return response;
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

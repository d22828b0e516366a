package app.http;

import android.content.Context;
import android.util.Base64;

import app.core.http.HttpActionTask;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Runs avatar requests ({@link unique.packagename.features.avatar.AvatarAction}). The avatar
 * server answers a picture as Base64 text; a successful answer's body is the decoded bytes (empty
 * when the user has no picture).
 */
public class AvatarHttpTask extends HttpActionTask {

	public AvatarHttpTask(Context context) {
		super(context);
	}

	@Override
	public HttpActionResponse perform(IHttpAction action) {
		HttpActionResponse response = super.perform(action);
		if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
			String[] values = response.getValues();
			String text = values != null && values.length > 0 && values[0] != null ? values[0].trim() : "";
			try {
				response.body = text.isEmpty() ? new byte[0] : Base64.decode(text, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Not a picture", e);
			}
		}
		return response;
	}

	/**
	 * The task runs on the caller's thread (doInBackground called directly); nothing to do here.
	 */
	@Override
	public void onResponse(HttpActionResponse response) {
	}
}

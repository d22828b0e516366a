package unique.packagename.voicemail.greeting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;

import app.core.net.HttpClient2;
import app.greeting.GreetingDeleter;
import app.greeting.GreetingUploader;
import app.http.response.HttpResponse;
import app.settings.preference.GreetingHolder;
import app.settings.preference.UploadResultRunnable;

import lib.voip.log.AppLog;

/**
 * Uploads and deletes the account's voicemail greeting on the server and reports each result to
 * its callback on the main thread.
 */
public class GreetingManager {

	public enum Status {
		UPLOAD_OK, UPLOAD_ERROR, DELETE_OK, DELETE_ERROR
	}

	/**
	 * What the results are reported to: the greeting preference's holder, whose views
	 * UploadResultRunnable updates.
	 */
	public interface Callback {
	}

	public final Callback callback;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public GreetingManager(Callback callback) {
		this.callback = callback;
	}

	/**
	 * May be called from any thread; the views are updated on the main thread.
	 */
	public void notifyStatus(Status status) {
		AppLog.Logger.debug("GreetingManager status " + status);
		if (callback instanceof GreetingHolder) {
			handler.post(new UploadResultRunnable((GreetingHolder) callback, status));
		}
	}

	/** Sends the recorded file to the server; the dialog is the one showing the upload. */
	public void upload(File file, ProgressDialog progressDialog) {
		new GreetingUploader(this, file, progressDialog).start();
	}

	/** Removes the greeting from the server. */
	public void delete() {
		new GreetingDeleter(this).start();
	}

	/**
	 * Posts the file as the multipart part "datafile" with the account's credentials; only HTTP 200
	 * counts as a stored greeting.
	 */
	public class UploadTask extends AsyncTask<Void, Void, GreetingManager.Status> {
		public final String path;
		public final String url;
		public final ProgressDialog progressDialog;

		public UploadTask(String path, String url, ProgressDialog progressDialog) {
			this.path = path;
			this.url = url;
			this.progressDialog = progressDialog;
		}

		@Override
		protected GreetingManager.Status doInBackground(Void... params) {
			File file = new File(path);
			if (!file.isFile()) {
				AppLog.Logger.warn("GreetingManager no greeting file at " + path);
				return GreetingManager.Status.UPLOAD_ERROR;
			}
			try {
				HttpResponse response = new HttpClient2().post(null,
						MultipartEntityBuilder.create()
								.addBinaryBody("datafile", file, ContentType.create("audio/wav"), file.getName())
								.build(),
						url, null);
				return response.statusCode == 200 ? GreetingManager.Status.UPLOAD_OK : GreetingManager.Status.UPLOAD_ERROR;
			} catch (Exception e) {
				AppLog.Logger.error("GreetingManager error upload ", e);
				return GreetingManager.Status.UPLOAD_ERROR;
			}
		}

		@Override
		protected void onPostExecute(GreetingManager.Status status) {
			notifyStatus(status);
		}
	}
}

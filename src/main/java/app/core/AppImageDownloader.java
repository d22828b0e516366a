package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import app.settings.callbacks.AppSettings;
import common.http.HttpRequestSender;
import unique.packagename.VippieApplication;

/**
 * Image downloader of the image loader. Images served by the app's own web server (avatars,
 * attachment thumbnails) need the account's credentials, so requests to that server carry the
 * account's Basic authorization and the app's user agent; every other source is read as the base
 * downloader reads it.
 */
public class AppImageDownloader extends BaseImageDownloader {

	public AppImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);
		if (isOwnServer(url)) {
			AppSettings account = AppSettings.getInstance();
			String login = account.getLogin();
			String password = account.getPassword();
			if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
				String credentials = login + ":" + password;
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
			}
			connection.setRequestProperty("User-Agent", HttpRequestSender.getUserAgent());
		}
		return connection;
	}

	/**
	 * True when the address lies under the base address of the app's web server.
	 */
	public static boolean isOwnServer(String url) {
		String base = VippieApplication.getDataManager().buildUrl("");
		return url != null && !TextUtils.isEmpty(base) && url.startsWith(base);
	}
}

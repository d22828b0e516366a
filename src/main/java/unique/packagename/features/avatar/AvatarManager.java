package unique.packagename.features.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.avatar.AvatarCallback;
import app.http.response.HttpResponse;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import common.http.HttpRequestSender;
import lib.voip.log.AppLog;
import sip.base.SipManager2;
import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Avatars of the app's users, kept as files: the user's own (avatars/&lt;login&gt;av.jpg), other
 * users' full-size pictures (avatars/&lt;login&gt;.jpg), search thumbnails
 * (temp/&lt;login&gt;_thumbnail.jpg), video profiles (avatars/video/&lt;key&gt;.mp4) and group videos
 * (groupchat/&lt;number&gt;.mp4 with a still thumbnail). Files come from the avatar server
 * ({@code /avatar.ashx}, a=get, and the video paths), which answers the file's bytes as Base64
 * text. Requests carry the account's login and password. Results of the download methods:
 * {@link #FAILED}, {@link #NOT_FOUND} or {@link #DOWNLOADED}.
 */
public class AvatarManager implements SipManager2.SipListener {

	public enum AvatarType {
		FULL_SIZE, TEMP_THUMBNAIL, VIDEO, GROUP_VIDEO
	}

	public static final int FAILED = 0;
	public static final int NOT_FOUND = 1;
	public static final int DOWNLOADED = 2;

	/**
	 * A file sent in a multipart upload.
	 */
	public static class FilePart {
		public final String path;
		public final String mimeType;
		public final String name;

		public FilePart(String path, String mimeType, String name) {
			this.path = path;
			this.mimeType = mimeType;
			this.name = name;
		}
	}

	public static AvatarManager instance;

	/** Told when the user's own avatar changes. */
	public final List<AvatarCallback> listeners = new CopyOnWriteArrayList<AvatarCallback>();

	public static synchronized AvatarManager getInstance() {
		if (instance == null) {
			instance = new AvatarManager();
		}
		return instance;
	}

	/** The user's own avatar file. */
	public String getAvatarPath() {
		String login = ((AppSettings) VippieApplication.getAccount()).getLogin();
		return StorageUtils.getStoragePath("avatars/") + login + "av.jpg";
	}

	/** The full-size avatar file of another user (or group number). */
	public static String getAvatarPath(String login) {
		return StorageUtils.getStorageDir("avatars/") + login + ".jpg";
	}

	public static String getThumbnailPath(String login) {
		return StorageUtils.getPath("temp/") + login + "_thumbnail.jpg";
	}

	public static String getVideoPath(String key) {
		return StorageUtils.getStorageDir("avatars/video/") + key + ".mp4";
	}

	public static String getGroupVideoPath(String number) {
		return StorageUtils.getStorageDir("groupchat/") + number + ".mp4";
	}

	/** The still picture taken from a group's video. */
	public static String getGroupVideoThumbPath(String number) {
		return StorageUtils.getStorageDir("groupchat/") + number + "_thumb.jpg";
	}

	public static String getPathFor(String name, AvatarType type) {
		switch (type) {
			case TEMP_THUMBNAIL:
				return getThumbnailPath(name);
			case VIDEO:
				return getVideoPath(name);
			case GROUP_VIDEO:
				return getGroupVideoPath(name);
			default:
				return getAvatarPath(name);
		}
	}

	/**
	 * Downloads a user's picture and stores it for the type; with a width and height above 0 it is
	 * scaled to that size first. Returns whether a picture was stored.
	 */
	public boolean fetchAvatar(String login, int width, int height, AvatarType type) {
		if (TextUtils.isEmpty(login)) {
			return false;
		}
		MultipartEntity entity = new MultipartEntity();
		addCredentials(VippieApplication.getAccount(), entity);
		entity.addPart("a", new StringBody(AvatarAction.TYPE.get.name(), ContentType.TEXT_PLAIN));
		entity.addPart("av", new StringBody(login, ContentType.TEXT_PLAIN));
		byte[] data = request(VippieApplication.getDataManager().buildUrl("/avatar.ashx"), entity);
		if (data == null || data.length == 0) {
			return false;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return false;
		}
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return StorageUtils.saveBitmap(bitmap, getPathFor(login, type));
	}

	/**
	 * Downloads a file of a user or group: kind "image" is the picture from the avatar server,
	 * "video" the video profile (or a group's video, whose thumbnail is made too).
	 */
	public int downloadAvatar(String name, AvatarType type, String kind) {
		if (TextUtils.isEmpty(name)) {
			return FAILED;
		}
		MultipartEntity entity = new MultipartEntity();
		addCredentials(VippieApplication.getAccount(), entity);
		String url;
		if ("video".equals(kind)) {
			url = type == AvatarType.GROUP_VIDEO
					? VippieApplication.getDataManager().buildUrl("/groupchat/" + name + "/video")
					: VippieApplication.getDataManager().buildUrl("/avatar/video") + "/" + name;
		} else {
			entity.addPart("a", new StringBody(AvatarAction.TYPE.get.name(), ContentType.TEXT_PLAIN));
			entity.addPart("av", new StringBody(name, ContentType.TEXT_PLAIN));
			url = VippieApplication.getDataManager().buildUrl("/avatar.ashx");
		}
		return executeAvatarRequest(name, type, entity, url, true, type == AvatarType.FULL_SIZE);
	}

	/**
	 * Adds the account's login and password to a request.
	 */
	public void addCredentials(SettingsMarker settings, MultipartEntity entity) {
		AppSettings account = (AppSettings) settings;
		entity.addPart("l", new StringBody(account.getLogin(), ContentType.TEXT_PLAIN));
		entity.addPart("p", new StringBody(account.getPassword(), ContentType.TEXT_PLAIN));
	}

	/**
	 * Posts the request and stores the file it answers under the name for the type. An existing
	 * file is kept unless replace is set. With notify, the listeners are told afterwards.
	 */
	public int executeAvatarRequest(String name, AvatarType type, MultipartEntity entity, String url,
			boolean replace, boolean notify) {
		File file = new File(getPathFor(name, type));
		if (file.exists() && !replace) {
			return DOWNLOADED;
		}
		byte[] data = request(url, entity);
		if (data == null) {
			return FAILED;
		}
		if (data.length == 0) {
			return NOT_FOUND;
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			AppLog.Logger.error("AvatarManager cannot store " + file, e);
			return FAILED;
		}
		if (type == AvatarType.GROUP_VIDEO) {
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumb != null) {
				StorageUtils.saveBitmap(thumb, getGroupVideoThumbPath(name));
			}
		}
		if (notify) {
			notifyListeners();
		}
		return DOWNLOADED;
	}

	/**
	 * The decoded file the server answered; empty when it has none, null when the request failed.
	 */
	public byte[] request(String url, MultipartEntity entity) {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		try {
			HttpResponse response = HttpRequestSender.exchange(post);
			if (response.statusCode == 404) {
				return new byte[0];
			}
			if (response.statusCode != 200) {
				AppLog.Logger.warn("AvatarManager " + url + " answered " + response.statusCode);
				return null;
			}
			String body = response.body == null ? "" : response.body.trim();
			return body.length() == 0 ? new byte[0] : Base64.decode(body, Base64.DEFAULT);
		} catch (IOException | IllegalArgumentException e) {
			AppLog.Logger.warn("AvatarManager request " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * Sends the user's new picture to the avatar server (a=add, the JPEG as Base64), in the
	 * background.
	 */
	public void uploadAvatar(final Bitmap bitmap) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
				MultipartEntity entity = new MultipartEntity();
				addCredentials(VippieApplication.getAccount(), entity);
				entity.addPart("a", new StringBody(AvatarAction.TYPE.add.name(), ContentType.TEXT_PLAIN));
				entity.addPart("av", new StringBody(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), ContentType.TEXT_PLAIN));
				if (request(VippieApplication.getDataManager().buildUrl("/avatar.ashx"), entity) == null) {
					AppLog.Logger.warn("AvatarManager: the new avatar was not uploaded");
				}
			}
		}, "AvatarUpload").start();
	}

	/**
	 * The user's own avatar file was replaced or removed: images drawn from the old file are
	 * dropped and the listeners told.
	 */
	public void deleteAvatar() {
		File thumb = new File(getThumbnailPath(((AppSettings) VippieApplication.getAccount()).getLogin()));
		if (thumb.exists()) {
			thumb.delete();
		}
		AppImageLoader.getInstance().deleteImage(getAvatarPath());
		notifyListeners();
	}

	public final void notifyListeners() {
		for (AvatarCallback listener : listeners) {
			if (listener != null) {
				listener.onComplete();
			}
		}
	}

	@Override
	public void onAttached(SipManager2 sipManager) {
	}

	@Override
	public void onDetached(SipManager2 sipManager) {
	}

	/**
	 * Once registered, the user's own avatar is fetched when there is no copy yet.
	 */
	@Override
	public void onRegistrationResult(SipManager2 sipManager, int statusCode, int lastStatusCode, String reason) {
		if (statusCode != 200) {
			return;
		}
		final String login = ((AppSettings) VippieApplication.getAccount()).getLogin();
		if (TextUtils.isEmpty(login) || new File(getAvatarPath()).exists()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				MultipartEntity entity = new MultipartEntity();
				addCredentials(VippieApplication.getAccount(), entity);
				entity.addPart("a", new StringBody(AvatarAction.TYPE.get.name(), ContentType.TEXT_PLAIN));
				entity.addPart("av", new StringBody(login, ContentType.TEXT_PLAIN));
				byte[] data = request(VippieApplication.getDataManager().buildUrl("/avatar.ashx"), entity);
				if (data != null && data.length > 0) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null && StorageUtils.saveBitmap(bitmap, getAvatarPath())) {
						notifyListeners();
					}
				}
			}
		}, "OwnAvatarFetch").start();
	}

	@Override
	public void onSipStarted(SipManager2 sipManager) {
	}

	@Override
	public void onSipReset(SipManager2 sipManager) {
	}

	@Override
	public void onSipStopped(SipManager2 sipManager) {
	}
}

package app.core.init;

import android.content.Context;

import app.core.contacts.ContactInfoHolder;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Puts the data kept on the device back into its first-run state after the account was reset:
 * the photos and images of the previous account are dropped, and the push token is marked as not
 * uploaded (logout unregisters it on the server), so the next start fetches a fresh token and the
 * next account uploads it.
 */
public class DataInitializer {

	public static void init(Context context) {
		ContactInfoHolder.getInstance().clear();

		AppImageLoader loader = AppImageLoader.getInstance();
		if (loader.isInited()) {
			loader.clearMemoryCache();
			loader.clearDiskCache();
		}

		context.getSharedPreferences("UploadTokenPreference", Context.MODE_PRIVATE).edit()
				.putBoolean("IsUploaded", false).apply();
	}
}

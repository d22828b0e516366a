package unique.packagename.features.gallery;

import android.graphics.Bitmap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.contact.info.ContactRepositoryTest.FakeContactsProvider;

/**
 * The device's media store as the pickers read it (Robolectric has none): small PNG pictures, the rows of the
 * "media" authority with their _id (1, 2, ...) and _data (the file's path).
 */
public final class MediaStorePictures {

	/** Registers the store with count pictures in it. */
	public static void install(int count) throws IOException {
		for (int i = 1; i <= count; i++) {
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Map<String, Object> row = new HashMap<>();
			row.put("_id", i);
			row.put("_data", file.getPath());
			FakeContactsProvider.rows.add(row);
		}
		Robolectric.setupContentProvider(FakeContactsProvider.class, "media");
	}
}

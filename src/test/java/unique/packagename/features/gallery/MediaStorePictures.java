package unique.packagename.features.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as the pickers read it (Robolectric has none): its pictures, small PNG files, are the
 * rows of content://media/external/images/media with their _id (1, 2, ...) and _data (the file's path); no videos.
 */
public class MediaStorePictures extends ContentProvider {

	public static final List<File> PICTURES = new ArrayList<>();

	/** Registers the store under the "media" authority with count pictures in it. */
	public static void install(int count) throws IOException {
		for (int i = 1; i <= count; i++) {
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			PICTURES.add(file);
		}
		Robolectric.setupContentProvider(MediaStorePictures.class, "media");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
		for (int i = 0; uri.getPath().startsWith("/external/images/") && i < PICTURES.size(); i++) {
			cursor.addRow(new Object[] { i + 1, PICTURES.get(i).getPath() });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

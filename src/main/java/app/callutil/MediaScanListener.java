/*
 * Receives media scan completion callbacks and ignores them, for calls that need a listener.
 */
package app.callutil;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

	@Override
	public void onScanCompleted(String path, Uri uri) {
	}

}

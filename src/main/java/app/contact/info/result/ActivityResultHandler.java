package app.contact.info.result;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Kept by a screen that started an activity for a result, and handed that result.
 */
public interface ActivityResultHandler {

	void handleResult(Fragment fragment, int requestCode, int resultCode, Intent data);
}

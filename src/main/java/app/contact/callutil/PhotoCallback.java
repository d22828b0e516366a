package app.contact.callutil;

import android.graphics.Bitmap;

/**
 * Told on the main thread when a photo that {@link PhotoCache} loads in the background is ready.
 */
public interface PhotoCallback<T> {

    /**
     * @param key the key the photo was asked for
     * @param bitmap the photo, or null when no loader had one
     */
    void onPhotoLoaded(T key, Bitmap bitmap);
}

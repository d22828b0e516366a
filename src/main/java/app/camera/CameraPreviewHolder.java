/*
 * Process-wide singleton pairing one preview SurfaceView with one listener. Setting a listener
 * tells it the current state at once, so a listener registered late still learns whether a preview
 * exists.
 */
package app.camera;

import android.view.SurfaceView;

public class CameraPreviewHolder {

    // INTERFACE

    public interface PreviewListener {
        void onCameraPreviewDisabled();

        void onCameraPreviewProvided(SurfaceView preview);
    }

    // MEMBERS

    public PreviewListener listener = null;
    public SurfaceView preview = null;

    // SINGLETON

    public static CameraPreviewHolder instance = null;

    public synchronized static CameraPreviewHolder getInstance() {
        if (instance == null) {
            instance = new CameraPreviewHolder();
        }
        return instance;
    }

    // METHODS

    public void setPreviewListener(PreviewListener listener) {
        this.listener = listener;
        // A null listener only clears the field.
        if (listener != null) {
            if (preview != null) {
                listener.onCameraPreviewProvided(preview);
            } else {
                listener.onCameraPreviewDisabled();
            }
        }
    }
}

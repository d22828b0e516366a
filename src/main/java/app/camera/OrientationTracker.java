/*
 * Snaps raw sensor angles to 0, 90 or 270 degrees. On a change it stores the result in the
 * recorder and recomputes its frame rotation through CameraHelperImpl.
 */
package app.camera;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationTracker extends OrientationEventListener {

    // MEMBERS

    public final CameraRecorderImpl recorder;

    // CONSTRUCTORS

    public OrientationTracker(CameraRecorderImpl recorder,
            Context context, int rate) {
        super(context, rate);
        this.recorder = recorder;
    }

    // INTERFACE: OrientationEventListener

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN is -1, reported when the device lies flat; the last value is kept.
        if (orientation < 0) {
            return;
        }

        int updated = recorder.deviceOrientation;

        // snap to 0, 90 or 270 only near those angles, otherwise keep the last value
        if (orientation < 15 || orientation > 345) {
            updated = 0;
        } else if (orientation > 75 && orientation < 105) {
            updated = 90;
        } else if (orientation > 255 && orientation < 285) {
            updated = 270;
        }

        // Recomputes only on a real change, e.g. 80 gives 90, but 50 or 180 keeps the old value.
        if (updated != recorder.deviceOrientation) {
            recorder.deviceOrientation = updated;
            recorder.frameOrientation = ((CameraHelperImpl) recorder.helper).getFrameOrientation(
                    recorder.config.cameraId, recorder.deviceOrientation);
        }
    }

};

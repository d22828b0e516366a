/*
 * Computes preview and frame rotation angles, and picks and applies a preview format, for the
 * legacy android.hardware.Camera API. The tablet fix flag is read once in the constructor. The
 * upside-down video setting and the camera's sensor orientation are read again on every
 * orientation call.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

import lib.voip.log.AppLog;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

public class CameraHelperImpl implements CameraHelper {

    // MEMBERS

    public boolean tabletFix;

    // CONSTRUCTOR

    public CameraHelperImpl() {
        AppSettings settings = (AppSettings) VippieApplication.getAccount();
        boolean enabled = false;
        try {
            // Any exception here, such as a missing key, leaves the flag false.
            enabled = settings.preferences.values.get("settings_key_video_tablet_fix").getBoolean();
        } catch (Exception e) {
            // setting unavailable: leave the fix off
        }
        tabletFix = enabled;
        AppLog.Logger.info("VippieCameraApiL9: isTablet: " + tabletFix);
    }

    // METHODS

    public int getFrameOrientation(int cameraId, int orientation) {
        int result;
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);

        // Java's % keeps the sign, so abs folds negatives, e.g. sensor 90 minus device 270 gives
        // -180, then 180.
        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = ci.orientation - orientation;
            if (tabletFix) {
                result -= 180;
            }
            result = Math.abs(result % 360);

            // This can make the result negative, e.g. 90 becomes -90.
            if (((AppSettings) VippieApplication.getAccount()).isVideoUpsideDown()) {
                result -= 180;
                result = result % 360;
            }
        } else {
            // The extra 360 keeps the sum non-negative, e.g. 90 plus 270 gives 0.
            result = (ci.orientation + orientation + 360) % 360;
        }

        return result;
    }

    // Picks the format of the same facing whose height, then width, then
    // frame rate is closest to the requested one, preferring larger values.
    public CameraFormat chooseClosestSize(List<CameraFormat> formats,
            CameraFormat format) {
        // With no same-facing format, bestIndex stays -1 and the request is returned as well.
        if (formats == null) {
            return format;
        }

        int distW;
        int distH;
        int distR;
        // The best starts at 0x0 at 0 fps, so the first same-facing candidate is compared against
        // distances of minus the request.
        int bestW = 0;
        int bestH = 0;
        int bestR = 0;
        int bestIndex = -1;
        int count = formats.size();
        for (int i = 0; i < count; ++i) {
            CameraFormat tmp = formats.get(i);

            if (tmp.frontFacing != format.frontFacing) {
                continue;
            }

            distW = tmp.width - format.width;
            distH = tmp.height - format.height;
            distR = tmp.frameRate - format.frameRate;
            int lastDistW = bestW - format.width;
            int lastDistH = bestH - format.height;
            int lastDistR = bestR - format.frameRate;

            // Height decides first: a candidate passes if it is at or above the request and no
            // farther than the best, or if the best is still below the request and the candidate
            // is no lower. Example: request 640x480@30 over 320x240@30, 640x480@15, 1280x720@30
            // takes 320x240, then 640x480@15, and skips 1280x720 because 240 exceeds the best's
            // distance 0.
            if ((distH >= 0 && distH <= Math.abs(lastDistH))
                    || (lastDistH < 0 && distH >= lastDistH)) {
                if (distH == lastDistH) {
                    if ((distW >= 0 && distW <= Math.abs(lastDistW))
                            || (lastDistW < 0 && distW >= lastDistW)) {
                        if (distW == lastDistW && distH == lastDistH) {
                            if ((distR >= 0 && distR <= lastDistR)
                                    || (lastDistR < 0 && distR >= lastDistR)) {
                                // A full tie is skipped unless the candidate exactly matches the
                                // requested size with at least the requested rate.
                                if (lastDistR == distR) {
                                    if (tmp.height != format.height
                                            || tmp.width != format.width
                                            || tmp.frameRate < format.frameRate) {
                                        continue;
                                    }
                                } else {
                                    bestW = tmp.width;
                                    bestH = tmp.height;
                                    bestR = tmp.frameRate;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            bestW = tmp.width;
                            bestH = tmp.height;
                            bestR = tmp.frameRate;
                        }
                    } else {
                        continue;
                    }
                } else {
                    bestW = tmp.width;
                    bestH = tmp.height;
                    bestR = tmp.frameRate;
                }
            } else {
                continue;
            }

            bestIndex = i;
        }

        if (bestIndex >= 0) {
            return formats.get(bestIndex);
        }
        return format;
    }

    public int getDisplayOrientation(int cameraId, int orientation) {
        int degrees = 0;
        // Any other value leaves degrees at 0.
        switch (orientation) {
        case android.view.Surface.ROTATION_0:
            degrees = 0;
            break;
        case android.view.Surface.ROTATION_90:
            degrees = 90;
            break;
        case android.view.Surface.ROTATION_180:
            degrees = 180;
            break;
        case android.view.Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result;
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);

        // The summed angle is negated to offset front camera mirroring, e.g. sensor 270 at display
        // 0 gives 90.
        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (((AppSettings) VippieApplication.getAccount()).isVideoUpsideDown()) {
                degrees += 180;
            }

            result = (ci.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // E.g. sensor 90 at display 270 gives 180.
            result = (ci.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public void applyParameters(Camera camera, CameraFormat format) {
        // Starting from the current parameters keeps other settings; setParameters throws if the
        // device rejects the size or rate.
        Camera.Parameters params = camera.getParameters();

        // NV21 uses 12 bits per pixel, which startRecording2 relies on when it sizes the frame
        // buffers.
        params.setPreviewFormat(ImageFormat.NV21);
        params.setPreviewSize(format.width, format.height);
        params.setPreviewFrameRate(format.frameRate);
        camera.setParameters(params);
    }
}

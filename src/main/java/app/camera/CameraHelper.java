/*
 * Marker interface for camera helpers; callers cast it to CameraHelperImpl.
 */
package app.camera;

public interface CameraHelper {
}

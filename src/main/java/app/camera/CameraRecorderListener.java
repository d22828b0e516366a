/*
 * Receives recorder start and stop events and each captured frame with its size and rotation.
 */
package app.camera;

public interface CameraRecorderListener {

    void onCameraRecordingStarted(CameraRecorder recorder);

    void onCameraRecordingStopped(CameraRecorder recorder);

    void onCapturedFrame(CameraRecorder recorder, byte[] data, int width, int height, int rotation);

}

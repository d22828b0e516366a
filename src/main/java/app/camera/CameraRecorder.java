/*
 * Lifecycle contract for a camera frame source: listen, start, stop, release.
 */
package app.camera;

public interface CameraRecorder {

    void setRecordingListener(CameraRecorderListener listener);

    void startRecording2();

    void stopRecording2();

    void release();

}

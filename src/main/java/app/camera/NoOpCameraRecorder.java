/*
 * Recorder whose four methods do nothing, so callers can start, stop and release it without a
 * camera.
 */
package app.camera;

public class NoOpCameraRecorder implements CameraRecorder {

    @Override
    public void setRecordingListener(CameraRecorderListener listener) {
    }

    @Override
    public void startRecording2() {
    }

    @Override
    public void stopRecording2() {
    }

    @Override
    public void release() {
    }

}

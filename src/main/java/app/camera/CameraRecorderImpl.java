/*
 * Opens a device camera in the constructor, shows its NV21 preview in a SurfaceView, and hands
 * each frame to a CameraRecorderListener with the rotation the frame needs. An OrientationTracker
 * updates deviceOrientation and frameOrientation as the device turns. The listener must be set
 * before startRecording2, which calls it without a null check. Start, stop and listener changes
 * serialize on lock, and the SurfaceHolder callbacks attach or detach the preview surface.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import lib.voip.log.AppLog;

public class CameraRecorderImpl implements CameraRecorder,
        SurfaceHolder.Callback {

    // MEMBERS

    public final Object lock = new Object();
    public Context context;
    public SurfaceView surfaceView;
    public Camera camera;
    public CameraFormat config;
    public CameraHelper helper;
    public int bufferSize;
    public boolean recording;
    public int screenRotation = 0;
    public int displayOrientation = 0;
    public int frameOrientation = 0;
    /**
     * Last snapped device angle (0, 90 or 270) written by OrientationTracker; it stays 0 until the
     * first event.
     */
    public int deviceOrientation = 0;
    public CameraRecorderListener listener;
    public OrientationEventListener orientationListener;

    // CONSTRUCTORS + METHODS

    public CameraRecorderImpl(SurfaceView surface, CameraHelper cameraHelper,
            CameraFormat format) {
        surfaceView = surface;
        context = surfaceView.getContext();
        config = format;
        helper = cameraHelper;
        // The callback is registered before the camera opens; surfaceCreated returns early while
        // camera is still null.
        surfaceView.getHolder().addCallback(this);

        try {
            AppLog.Logger.verbose("VippieCamera: open()");
            AppLog.Logger.verbose("VippieCamera: detectDefaultScreenRotation()");
            // The context must be an Activity. A failed cast lands in the catch below and leaves
            // camera null.
            switch (((Activity) context).getWindowManager()
                    .getDefaultDisplay()
                    .getRotation()) {
            case android.view.Surface.ROTATION_0:
                screenRotation = 0;
                break;
            case android.view.Surface.ROTATION_90:
                screenRotation = 90;
                break;
            case android.view.Surface.ROTATION_180:
                screenRotation = 180;
                break;
            case android.view.Surface.ROTATION_270:
                screenRotation = 270;
                break;
            }

            // Provisional frame rotation from the screen rotation, e.g. 90 gives 270;
            // startRecording2 recomputes it.
            frameOrientation = (360 - screenRotation) % 360;

            orientationListener = new OrientationTracker(this, context,
                    SensorManager.SENSOR_DELAY_NORMAL);

            // Without an orientation sensor there are no updates, so deviceOrientation stays 0.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }

            // use the first front camera when one is requested, else camera 0
            int cameraId = 0;
            if (config.frontFacing) {
                Camera.CameraInfo ci = new Camera.CameraInfo();
                int count = Camera.getNumberOfCameras();
                for (int i = 0; i < count; ++i) {
                    Camera.getCameraInfo(i, ci);
                    if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                }
            }

            // Writes the chosen id back into the caller's format, so later orientation queries use
            // the opened camera; with no front camera found, id 0 is used.
            if (cameraId != config.cameraId) {
                config.cameraId = cameraId;
            }

            // Camera.open throws if the camera is unavailable; the catch leaves camera null.
            camera = Camera.open(cameraId);

        } catch (Exception e) {
            // camera stays unopened
            AppLog.Logger.error(e);
        }
    }

    @Override
    public void setRecordingListener(CameraRecorderListener recordingListener) {
        synchronized (lock) {
            AppLog.Logger.verbose("VippieCamera: setVippieCameraListener(): "
                    + recordingListener);
            listener = recordingListener;
        }
    }

    @Override
    public void startRecording2() {
        synchronized (lock) {
            AppLog.Logger.verbose("VippieCamera: startRecording(), started: "
                    + recording);
            if (recording) {
                return;
            }
            // Parameters are applied first so the preview size matches the buffers allocated
            // below; a helper that is not CameraHelperImpl throws here, and the exception is
            // logged.
            try {
                ((CameraHelperImpl) helper).applyParameters(camera, config);

                displayOrientation = ((CameraHelperImpl) helper)
                        .getDisplayOrientation(
                                config.cameraId,
                                ((Activity) context).getWindowManager()
                                        .getDefaultDisplay().getRotation());

                // Uses the last tracked device angle, not the display rotation used for the
                // preview.
                frameOrientation = ((CameraHelperImpl) helper)
                        .getFrameOrientation(config.cameraId, deviceOrientation);

                camera.setDisplayOrientation(displayOrientation);

                // NV21 uses 12 bits per pixel
                bufferSize = (config.width * config.height * 12 / 8);

                // Three buffers of e.g. 640*480*12/8 = 460800 bytes let the camera fill one while
                // others are handled; with none queued, frames are dropped.
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);

                camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data,
                            final Camera camera) {
                        // Frames after stop are not forwarded, and listener exceptions are logged,
                        // so the buffer is still requeued below.
                        if (recording) {
                            try {
                                listener.onCapturedFrame(CameraRecorderImpl.this,
                                        data,
                                        config.width,
                                        config.height,
                                        frameOrientation);
                            } catch (Exception e) {
                                AppLog.Logger.error(e);
                            }
                        }
                        // Requeuing keeps the pool at three; a listener that needs the bytes later
                        // must copy them, because the camera reuses this array.
                        CameraRecorderImpl.this.camera.addCallbackBuffer(data);
                    }
                });

                camera.setPreviewDisplay(surfaceView.getHolder());

                camera.startPreview();

                // Set only after the preview starts; an earlier exception leaves it false so a
                // later start can retry.
                recording = true;
                listener.onCameraRecordingStarted(this);

            } catch (Exception e) {
                AppLog.Logger.error(e);
            }
        }
    }

    @Override
    public void stopRecording2() {
        synchronized (lock) {
            // Every exception in this block, including one from a null listener, is swallowed.
            try {
                AppLog.Logger.verbose("VippieCamera: stopRecording(), started: "
                        + recording);
                if (!recording) {
                    return;
                }
                camera.stopPreview();
                camera.setErrorCallback(null);
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                // Cleared before the listener is told, so a failing listener still leaves the
                // recorder stopped.
                recording = false;
                listener.onCameraRecordingStopped(this);

            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void release() {
        AppLog.Logger.verbose("VippieCamera: release()");

        // Stops first so the preview is halted before the camera is released.
        stopRecording2();

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        // After this surfaceView is null, so release must not run twice.
        surfaceView.getHolder().removeCallback(this);
        surfaceView = null;

        if (camera != null) {
            camera.release();
            camera = null;
        }
        listener = null;
    }

    // INTERFACE: SurfaceHolder.Callback

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        AppLog.Logger.verbose("VippieCamera: surfaceCreated");
        // Null if opening failed or after release.
        if (camera == null) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        AppLog.Logger.verbose("VippieCamera: surfaceChanged ignored: " + format
                + ": " + width + "x" + height);
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        AppLog.Logger.verbose("VippieCamera: surfaceDestroyed");
        if (camera == null) {
            return;
        }

        try {
            // Detaches the preview from the surface being destroyed.
            camera.setPreviewDisplay(null);
        } catch (Exception e) {
            // ignored
        }
    }

}

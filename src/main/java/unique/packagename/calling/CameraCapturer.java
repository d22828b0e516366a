package unique.packagename.calling;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Video capturer of a call over the device camera (android.hardware.Camera): front camera first,
 * previews into an off-screen texture and hands each preview frame to the media engine's
 * observer on the capture thread.
 */
@SuppressWarnings("deprecation")
public class CameraCapturer implements CameraVideoCapturer, Camera.PreviewCallback {

	private static final String TAG = "CameraCapturer";

	public Handler handler;
	public Context context;
	public CapturerObserver observer;
	public Camera camera;
	public SurfaceTexture texture;
	public int cameraId = -1;
	public boolean frontCamera = true;
	public int width;
	public int height;
	public int framerate;
	public int orientation;

	@Override
	public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
		this.handler = surfaceTextureHelper.getHandler();
		this.context = context;
		this.observer = capturerObserver;
	}

	@Override
	public void startCapture(final int width, final int height, final int framerate) {
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		handler.post(new Runnable() {
			@Override
			public void run() {
				observer.onCapturerStarted(openCamera());
			}
		});
	}

	@Override
	public void stopCapture() throws InterruptedException {
		handler.post(new Runnable() {
			@Override
			public void run() {
				closeCamera();
				observer.onCapturerStopped();
			}
		});
	}

	@Override
	public boolean isScreencast() {
		return false;
	}

	@Override
	public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (Camera.getNumberOfCameras() < 2) {
					if (switchEventsHandler != null) {
						switchEventsHandler.onCameraSwitchError("No camera to switch to");
					}
					return;
				}
				closeCamera();
				frontCamera = !frontCamera;
				boolean opened = openCamera();
				if (switchEventsHandler != null) {
					if (opened) {
						switchEventsHandler.onCameraSwitchDone(frontCamera);
					} else {
						switchEventsHandler.onCameraSwitchError("Camera could not be opened");
					}
				}
			}
		});
	}

	/** Opens the camera facing the chosen way (or the first one) and starts its preview. */
	public boolean openCamera() {
		int wanted = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == wanted || cameraId == -1) {
				cameraId = i;
				orientation = info.orientation;
				if (info.facing == wanted) {
					break;
				}
			}
		}
		if (cameraId < 0) {
			Log.w(TAG, "no camera");
			return false;
		}
		try {
			camera = Camera.open(cameraId);
			if (camera == null) {
				return false;
			}
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size best = null;
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
						< Math.abs(best.width - width) + Math.abs(best.height - height)) {
					best = size;
				}
			}
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
				width = best.width;
				height = best.height;
			}
			camera.setParameters(parameters);
			texture = new SurfaceTexture(0);
			camera.setPreviewTexture(texture);
			camera.setPreviewCallback(this);
			camera.startPreview();
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "camera " + cameraId + " not opened", e);
			closeCamera();
			return false;
		}
	}

	public void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (texture != null) {
			texture.release();
			texture = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (observer != null) {
			long timestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
			observer.onFrameCaptured(new VideoFrame(width, height, orientation, timestampNs));
		}
	}
}

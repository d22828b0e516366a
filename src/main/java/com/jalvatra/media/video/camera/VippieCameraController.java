/*
 * Enumerates every camera's preview formats once at construction, then starts and stops a
 * CameraRecorder for the format closest to each request, and forwards captured frames over JNI to
 * a native capturer when one was given. Public calls take this object's lock and only queue work
 * on a single-thread executor, so all recorder creation and release runs on one thread in
 * submission order. When no preview surface exists yet, the controller registers itself with
 * CameraPreviewHolder, and the later preview callback queues the start instead.
 * mLastRequestedCapability is shared between the calling threads and the executor thread.
 */
package com.jalvatra.media.video.camera;

import android.hardware.Camera;
import android.view.SurfaceView;

import app.camera.CameraFormat;
import app.camera.CameraHelper;
import app.camera.CameraHelperImpl;
import app.camera.CameraPreviewHolder;
import app.camera.CameraRecorder;
import app.camera.CameraRecorderImpl;
import app.camera.CameraRecorderListener;
import app.camera.NoOpCameraRecorder;
import lib.voip.log.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({ "deprecation" })
public class VippieCameraController implements CameraRecorderListener, CameraPreviewHolder.PreviewListener {

	// Set only by the constructor that takes a native handle, and checked by onCapturedFrame
	// before any frame is passed on.
	public boolean mHasNativeCapturer = false;
	
	public long mNativeCapturer;
	public CameraHelper mVippieCameraUtils;
	public CameraRecorder mVippieCamera;
	public CameraFormat mLastRequestedCapability;
	
	public List<CameraFormat> mCameraCapabilities;
	public ExecutorService mExecutor;

	public VippieCameraController() {
		init();
	}
	
	public VippieCameraController(long nativeCapturer) {
		AppLog.Logger.v("VippieCameraController(): nativeCapturer:" + nativeCapturer);
		
		mNativeCapturer = nativeCapturer;
		mHasNativeCapturer = true;
		
		init();
	}

	private void init() {
		AppLog.Logger.v("VippieCameraController(): init()");
		
		mVippieCameraUtils = new CameraHelperImpl();
		// Default request of camera id -1, front facing, 352x288 at 10 fps; switchCamera starts
		// from this if startCapture was never called.
		mLastRequestedCapability = new CameraFormat(-1, true, 352, 288, 10, 270);
		
		// Built into a local list and published only at the end, so a failure part way still
		// leaves a usable list.
		List<CameraFormat> capabilities = new ArrayList<>();
		try {
			for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				boolean frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				
				// Each camera is opened just to read its parameters and is released at the end of
				// the loop body.
				Camera camera = Camera.open(cameraId);
				Camera.Parameters parameters = camera.getParameters();
				List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
				
				if (previewSizes != null) {
					List<CameraFormat> sizeFormats = new ArrayList<>();
					for (Camera.Size size : previewSizes) {
						// Frame rate 10 is a placeholder, replaced below when the camera reports
						// its rates.
						sizeFormats.add(new CameraFormat(cameraId, frontFacing, size.width, size.height, 10, info.orientation));
					}
					
					List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
					if (frameRates != null) {
						// one capability for every size and frame rate combination
						for (CameraFormat sizeFormat : sizeFormats) {
							for (Integer frameRate : frameRates) {
								capabilities.add(new CameraFormat(cameraId, frontFacing, sizeFormat.width, sizeFormat.height, frameRate.intValue(), sizeFormat.quality));
							}
						}
					} else {
						// With no rate list, each size is kept once at the 10 fps placeholder.
						capabilities.addAll(sizeFormats);
					}
				}
				camera.release();
			}
		} catch (Exception ex) {
			// keep the capabilities collected so far
		}
		mCameraCapabilities = capabilities;
		// One worker thread means a queued stop always finishes before a later queued start
		// begins.
		mExecutor = Executors.newSingleThreadExecutor();
	}
	
	public synchronized boolean isCameraSwitchAvailable() {
		
		AppLog.Logger.v("VippieCameraController(): isCameraSwitchAvailable: " + (Camera.getNumberOfCameras() > 1));
		
		return Camera.getNumberOfCameras() > 1;
	}
	
	public synchronized void switchCamera() {
		
		AppLog.Logger.v("VippieCameraController(): switchCamera()");
		
		mExecutor.execute(
			new Runnable() {
				
				@Override
				public void run() {
				
					try {
				
						handleStopCamera();
						
						// Facing is flipped before matching so chooseClosestSize picks a format
						// from the other camera, and the match replaces the request for later
						// switches.
						mLastRequestedCapability.frontFacing = !mLastRequestedCapability.frontFacing;
						mLastRequestedCapability = ((CameraHelperImpl) mVippieCameraUtils).chooseClosestSize(mCameraCapabilities, mLastRequestedCapability);
						
						SurfaceView preview = CameraPreviewHolder.getInstance().preview;
						
						// Runs on the executor, so it is serialized with any queued start or stop.
						if (preview != null)
							handleStartCamera(preview);
						else
							CameraPreviewHolder.getInstance().setPreviewListener(VippieCameraController.this);
					} catch (Exception ex) {
					
						// switching failures are ignored
						
					}
				}
			}
		);
	}
	
	public void startCapture(boolean useFront, int width, int height, int fps) {
		
		synchronized (this) {
			AppLog.Logger.v("VippieCameraController(): startCapture() useFront: " + useFront + " width: " + width + " height: " + height + " fps: " + fps);
			
			// Only facing, size and fps come from the caller; the chooser picks a concrete format
			// from mCameraCapabilities.
			CameraFormat capability = new CameraFormat(-1, useFront, width, height, fps, -1);
			mLastRequestedCapability = ((CameraHelperImpl) mVippieCameraUtils).chooseClosestSize(mCameraCapabilities, capability);
			
			SurfaceView preview = CameraPreviewHolder.getInstance().preview;
			
			if (preview != null)
				mExecutor.execute(
					new Runnable() {
						
						@Override
						public void run() {
							handleStartCamera(preview);
						}
					}
				);
			else
				CameraPreviewHolder.getInstance().setPreviewListener(this);
		}
	}
	
	public synchronized void stopCapture() {
		AppLog.Logger.v("VippieCameraController(): stopCapture()");

		// Clearing the listener first stops a preview that arrives later from restarting the
		// camera after this stop.
		CameraPreviewHolder.getInstance().setPreviewListener(null);
		
		mExecutor.execute(
			new Runnable() {
			
				@Override
				public void run() {
					handleStopCamera();
				}
			}
		);
	}
	
	public synchronized void release() {
		AppLog.Logger.v("VippieCameraController(): release()");
		
		// shutdown still runs tasks already queued, so the stop queued here completes before the
		// executor ends.
		stopCapture();

		CameraPreviewHolder.getInstance().setPreviewListener(null);
		
		if (mExecutor != null) {
			mExecutor.shutdown();
			mExecutor = null;
		}
		
		mVippieCameraUtils = null;
		mLastRequestedCapability = null;
	}
	
	// Does nothing while a recorder exists, so repeated starts are ignored until handleStopCamera
	// clears it; with zero cameras a NoOpCameraRecorder stands in.
	public void handleStartCamera(SurfaceView preview) {
		
		if (mVippieCamera == null) {
			if (Camera.getNumberOfCameras() > 0)
				mVippieCamera = new CameraRecorderImpl(preview, (CameraHelperImpl) mVippieCameraUtils, mLastRequestedCapability);
			else
				mVippieCamera = new NoOpCameraRecorder();
			mVippieCamera.setRecordingListener(this);
			mVippieCamera.startRecording2();
		}
	}
	
	private void handleStopCamera() {
		
		if (mVippieCamera != null) {
			// Recording is stopped before release, and the field is nulled so the next start
			// builds a fresh recorder.
			mVippieCamera.stopRecording2();
			mVippieCamera.release();
			mVippieCamera = null;
		}
	}
	
	//preview holder callback
	@Override
	public void onCameraPreviewProvided(final SurfaceView preview) {
		// Called by CameraPreviewHolder; the start is queued rather than run on the caller's
		// thread.
		AppLog.Logger.v("VippieCameraController: onCameraPreviewProvided() preview: " + preview);
		
		mExecutor.execute(
			new Runnable() {
				
				@Override
				public void run() {
					handleStartCamera(preview);
				}
			}
		);
	}
	
	//preview holder callback
	@Override
	public void onCameraPreviewDisabled() {
		AppLog.Logger.v("VippieCameraController(): onCameraPreviewDisabled()");
		
		mExecutor.execute(
			new Runnable() {
				
				@Override
				public void run() {
					handleStopCamera();
				}
			}
		);
	}
	
	@Override
	public void onCameraRecordingStarted(CameraRecorder recorder) {
		//not used
	}

	@Override
	public void onCameraRecordingStopped(CameraRecorder recorder) {
		//not used
	}

	@Override
	public void onCapturedFrame(CameraRecorder recorder, byte[] data, int width, int height, int rotation) {
		
		if (mHasNativeCapturer) {
			
			// The full buffer length is sent along with the frame geometry and the stored native
			// handle.
			ProvideCameraFrame(data, data.length, width, height, rotation, mNativeCapturer);
		}
	}

	//jni call to native capturer
	private native void ProvideCameraFrame(byte[] data, int length, int width, int height, int rotation, long nativeCapturer);
}

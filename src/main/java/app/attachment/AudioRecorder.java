package app.attachment;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import lib.voip.log.AppLog;

/**
 * Records a voice note from the microphone into outputFile (AAC). state: 0 idle, 1 recording,
 * 2 finishing, 3 finished; elapsedSeconds is the length of the last finished recording.
 */
public class AudioRecorder {

	/** Told when a recording could not be made or is done. */
	public interface RecorderCallback {
		/** The recording could not start or was broken off. */
		default void onRecordingFailed(Exception error) {
			AppLog.Logger.error("AudioRecorder recording failed", error);
		}
	}

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_FINISHING = 2;
	public static final int STATE_FINISHED = 3;

	public final File outputFile;
	public RecorderCallback listener;
	public int state = STATE_IDLE;
	public long startTime;
	public int elapsedSeconds;
	public MediaRecorder recorder;

	public AudioRecorder(String path) {
		this.outputFile = new File(path);
	}

	/** Starts a new recording into outputFile. */
	public void startRecording3() {
		if (state == STATE_RECORDING) {
			return;
		}
		File dir = outputFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(outputFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			startTime = System.currentTimeMillis();
			elapsedSeconds = 0;
			state = STATE_RECORDING;
		} catch (IOException | RuntimeException e) {
			release();
			state = STATE_IDLE;
			if (listener != null) {
				listener.onRecordingFailed(e);
			}
		}
	}

	/** Stops the recording; elapsedSeconds then holds its length (0 when nothing was recorded). */
	public void finishRecording(Context context) {
		if (state != STATE_RECORDING) {
			return;
		}
		state = STATE_FINISHING;
		elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stopped before any audio was written
			elapsedSeconds = 0;
			outputFile.delete();
		}
		release();
		state = STATE_FINISHED;
	}

	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}

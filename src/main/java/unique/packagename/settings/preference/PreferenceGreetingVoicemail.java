package unique.packagename.settings.preference;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.callmama.rcs.R;

import java.io.File;
import java.io.IOException;

import app.settings.preference.GreetingHolder;
import app.settings.preference.RecordButtonClickListener;

import lib.voip.log.AppLog;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.voicemail.greeting.GreetingManager;

/**
 * Voicemail greeting row: records a greeting with the microphone, uploads it when the recording
 * stops and plays back the uploaded one. The recording is kept in the app's files as
 * greeting.wav.
 */
public class PreferenceGreetingVoicemail extends Preference {

  public static final int REQUEST_RECORD_AUDIO = 17;

  public static class ViewHolder {
    public Button button;
    public TextView statusText;
    public View greetingLayout;
  }

  public MediaRecorder recorder;
  public boolean recording;
  public ProgressDialog progressDialog;
  /** 1 while progressDialog shows an upload. */
  public int dialogState;
  public MediaPlayer player;
  public final ViewHolder viewHolder = new ViewHolder();
  public final GreetingManager greetingManager;

  public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    greetingManager = new GreetingManager(new GreetingHolder(this, viewHolder));
    progressDialog = new ProgressDialog(context);
    setLayoutResource(R.layout.preference_greeting_voicemail);
  }

  public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.preferenceStyle);
  }

  public PreferenceGreetingVoicemail(Context context) {
    this(context, null);
  }

  public File getGreetingFile() {
    return new File(getContext().getFilesDir(), "greeting.wav");
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    viewHolder.button = (Button) view.findViewById(R.id.greeting_record_button);
    viewHolder.statusText = (TextView) view.findViewById(R.id.greeting_status_text);
    viewHolder.greetingLayout = view.findViewById(R.id.greeting_layout);
    viewHolder.statusText.setText(recording ? "Press to stop recording" : "Press to start recording");
    viewHolder.button.setOnClickListener(new RecordButtonClickListener(this, viewHolder));
    view.findViewById(R.id.greeting_play_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playGreeting();
      }
    });
    if (player == null) {
      player = new MediaPlayer();
    }
    if (getGreetingFile().isFile() && !recording) {
      showUploadedGreeting(viewHolder);
    } else {
      viewHolder.greetingLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Starts the microphone into the greeting file. Without the microphone permission it asks for
   * it instead and leaves the recorder unset.
   */
  public static void startRecording(PreferenceGreetingVoicemail voicemail) {
    Context context = voicemail.getContext();
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      if (context instanceof Activity) {
        EasyPermissions.requestPermissions((Activity) context, "The microphone records your greeting.",
            REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
      }
      voicemail.viewHolder.statusText.setText("Press to start recording");
      return;
    }
    MediaRecorder recorder = new MediaRecorder();
    try {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      recorder.setOutputFile(voicemail.getGreetingFile().getAbsolutePath());
      recorder.prepare();
      recorder.start();
      voicemail.recorder = recorder;
      voicemail.recording = true;
    } catch (IOException | RuntimeException e) {
      AppLog.Logger.error("PreferenceGreetingVoicemail can't record ", e);
      recorder.release();
      voicemail.recorder = null;
      voicemail.recording = false;
      voicemail.viewHolder.statusText.setText("Press to start recording");
    }
  }

  public void stopRecording() {
    if (recorder != null) {
      try {
        recorder.stop();
      } catch (RuntimeException e) {
        // stop() throws when nothing was recorded; the file is then not worth uploading.
        AppLog.Logger.warn("PreferenceGreetingVoicemail stop failed " + e);
      }
      recorder.release();
      recorder = null;
    }
    recording = false;
  }

  public void uploadRecording() {
    greetingManager.upload(getGreetingFile(), progressDialog);
  }

  /**
   * Shows the play row and loads the greeting file into the player.
   */
  public void showUploadedGreeting(ViewHolder views) {
    views.greetingLayout.setVisibility(View.VISIBLE);
    if (player == null) {
      player = new MediaPlayer();
    }
    try {
      player.reset();
      player.setDataSource(getGreetingFile().getAbsolutePath());
      player.prepare();
    } catch (IOException | RuntimeException e) {
      AppLog.Logger.warn("PreferenceGreetingVoicemail can't load greeting " + e);
    }
  }

  public void playGreeting() {
    if (player == null) {
      return;
    }
    if (player.isPlaying()) {
      player.pause();
      player.seekTo(0);
    } else {
      player.start();
    }
  }
}

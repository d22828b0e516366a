/*
 * Re-arms the greeting record button after a delay. When run, it installs a click listener that
 * toggles recording on the shared voicemail preference and then posts a fresh instance of itself
 * one second later. The listener removes itself at the start of each click, so taps during that
 * second do nothing.
 */
package app.settings.preference;

import android.view.View;

import unique.packagename.settings.preference.PreferenceGreetingVoicemail;

public class ButtonRestoreRunnable implements Runnable {
  public final PreferenceGreetingVoicemail voicemail;
  public final PreferenceGreetingVoicemail.ViewHolder holder;

  public ButtonRestoreRunnable(PreferenceGreetingVoicemail voicemail, PreferenceGreetingVoicemail.ViewHolder h) {
    this.voicemail = voicemail;
    this.holder = h;
  }

  @Override
  public void run() {
    holder.button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Detaching first means a second quick tap cannot start or stop recording again before the
        // restore runs.
        holder.button.setOnClickListener(null);

        if (voicemail.recorder != null) {
          // A recorder that exists but is idle falls through to starting a new recording, the same
          // as when no recorder exists yet.
          if (voicemail.recording) {
            holder.statusText.setText("Press to start recording");
            voicemail.stopRecording();
            voicemail.progressDialog.setMessage("Progress upload");
            voicemail.progressDialog.show();
            // dialogState 1 lets UploadResultRunnable recognise this as the upload dialog, so only
            // this dialog is dismissed when the result arrives.
            voicemail.dialogState = 1;
            voicemail.uploadRecording();
          } else {
            holder.statusText.setText("Press to stop recording");
            PreferenceGreetingVoicemail.startRecording(voicemail);
          }
        } else {
          holder.statusText.setText("Press to stop recording");
          PreferenceGreetingVoicemail.startRecording(voicemail);
        }
        // Re-attach the click listener after one second
        holder.button.postDelayed(new ButtonRestoreRunnable(voicemail, holder), 1000L);

      }
    });
  }
}

/*
 * Click handler for the greeting record button. It toggles recording on the shared voicemail
 * preference with the same steps as the listener that ButtonRestoreRunnable installs. It detaches
 * itself on each click and posts a ButtonRestoreRunnable one second later, which puts the toggle
 * listener back on the button.
 */
package app.settings.preference;

import android.view.View;

import unique.packagename.settings.preference.PreferenceGreetingVoicemail;

public class RecordButtonClickListener implements View.OnClickListener {

  public final PreferenceGreetingVoicemail voicemail;
  public final PreferenceGreetingVoicemail.ViewHolder holder;

  public RecordButtonClickListener(PreferenceGreetingVoicemail pref, PreferenceGreetingVoicemail.ViewHolder h) {
    this.voicemail = pref;
    this.holder = h;
  }

  @Override
  public void onClick(View v) {
    // Clearing the listener first keeps a fast second tap from acting twice.
    holder.button.setOnClickListener(null);

    if (voicemail.recorder != null) {
      if (voicemail.recording) {
        holder.statusText.setText("Press to start recording");
        voicemail.stopRecording();
        voicemail.progressDialog.setMessage("Progress upload");
        voicemail.progressDialog.show();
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
}

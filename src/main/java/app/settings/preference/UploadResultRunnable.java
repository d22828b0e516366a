/*
 * Applies a GreetingManager result to the greeting preference. It dismisses the progress dialog
 * when the upload dialog is showing. For UPLOAD_OK it then shows the uploaded greeting, and for
 * DELETE_OK it hides the greeting and releases the player; each case shows a toast. Any other
 * status changes nothing further.
 */
package app.settings.preference;

import android.view.View;
import android.widget.Toast;

import com.callmama.rcs.R;

import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.voicemail.greeting.GreetingManager;

public class UploadResultRunnable implements Runnable {

  public final GreetingManager.Status status;
  public final GreetingHolder holder;

  public UploadResultRunnable(GreetingHolder holder, GreetingManager.Status status) {
    this.holder = holder;
    this.status = status;
  }

  @Override
  public void run() {
    // dialog state 1 marks the upload progress dialog
    if (holder.voicemail.progressDialog.isShowing() && holder.voicemail.dialogState == 1) {
      holder.voicemail.progressDialog.dismiss();
    }
    PreferenceGreetingVoicemail voicemail = holder.voicemail;
    PreferenceGreetingVoicemail.ViewHolder views = holder.holder;
    // The views come from the same holder that was paired with this preference, so the update
    // lands on the row that started the request.
    if (status == GreetingManager.Status.UPLOAD_OK) {
      voicemail.showUploadedGreeting(views);
      Toast.makeText(voicemail.getContext(),
          voicemail.getContext().getResources().getString(R.string.uploading_success), Toast.LENGTH_LONG).show();
    } else if (status == GreetingManager.Status.DELETE_OK) {
      views.greetingLayout.setVisibility(View.GONE);
      // This branch expects a player to exist. After it, the player field is null, so later code
      // that uses it must check for null.
      voicemail.player.release();
      voicemail.player = null;
      Toast.makeText(voicemail.getContext(),
          voicemail.getContext().getResources().getString(R.string.deleting_success), Toast.LENGTH_LONG).show();
    }
  }
}

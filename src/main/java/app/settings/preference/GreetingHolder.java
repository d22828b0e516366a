/*
 * Pairs a voicemail greeting preference with its view holder as a GreetingManager callback;
 * UploadResultRunnable reads both fields to update the dialog and views.
 */
package app.settings.preference;

import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.voicemail.greeting.GreetingManager;

public class GreetingHolder implements GreetingManager.Callback {

  public final PreferenceGreetingVoicemail voicemail;
  public final PreferenceGreetingVoicemail.ViewHolder holder;

  public GreetingHolder(PreferenceGreetingVoicemail voicemail, PreferenceGreetingVoicemail.ViewHolder h) {
    this.voicemail = voicemail;
    this.holder = h;
  }
}

/*
 * Ties one audio row's entry, holder and activity to the shared player manager, which keeps it as
 * its current listener for timer updates and completion.
 */
package app.chat.attachment;

import android.app.Activity;

public class AudioPlaybackBinding implements AudioPlayerManager.PlaybackListener {
    public final AudioEntry audioEntry;
    public final Activity activity;
    public final AudioPlayerManager playerManager;
    public final AudioEntry.AudioViewHolder holder;

    public AudioPlaybackBinding(AudioEntry audioEntry, Activity activity, AudioPlayerManager playerManager, AudioEntry.AudioViewHolder aviewHolder) {
        this.audioEntry = audioEntry;
        this.activity = activity;
        this.playerManager = playerManager;
        this.holder = aviewHolder;
    }
}

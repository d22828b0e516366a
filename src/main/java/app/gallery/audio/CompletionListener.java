/*
 * When playback reaches the end, rewinds the player to the start, zeroes the activity's seek bar
 * and switches its buttons to the paused state.
 */
package app.gallery.audio;

import android.media.MediaPlayer;

public class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final PlayerActivityListener holder;

    public CompletionListener(PlayerActivityListener holder)
    {
        this.holder = holder;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        player.seekTo(0);
        holder.activity.seekBar.setProgress(0);
        holder.activity.updatePlayButtons(false);
    }
}

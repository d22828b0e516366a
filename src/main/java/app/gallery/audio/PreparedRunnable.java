/*
 * Posted to the UI thread by the audio player's progress timer; hands the activity and the player
 * to the activity's static updateProgress method.
 */
package app.gallery.audio;

import android.media.MediaPlayer;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class PreparedRunnable implements Runnable {

    public final MediaPlayer player;
    public final PlayerActivityListener holder;

    public PreparedRunnable(PlayerActivityListener holder, MediaPlayer player)
    {
        this.holder = holder;
        this.player = player;
    }

    @Override
    public void run() {
       GalleryAudioPlayerActivity.updateProgress(holder.activity, player);
    }
}

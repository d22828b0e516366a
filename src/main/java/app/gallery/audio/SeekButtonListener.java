/*
 * Resumes playback from the seek bar's current percentage, using the same
 * percentage-to-milliseconds mapping as the seek bar, then restarts progress updates and shows the
 * playing buttons.
 */
package app.gallery.audio;

import android.view.View;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class SeekButtonListener implements View.OnClickListener {

    public final GalleryAudioPlayerActivity activity;

    public SeekButtonListener(GalleryAudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        GalleryAudioPlayer audioPlayer = activity.audioPlayer;
        int progress = activity.seekBar.getProgress();
        int duration = audioPlayer.player.getDuration();
        // For example, 60 on a 90000 ms track gives 90000 * 60 / 100 = 54000 ms.
        int seekPos = duration * progress / 100;
        audioPlayer.player.seekTo(seekPos);
        audioPlayer.player.start();
        activity.audioPlayer.startProgressUpdates();
        activity.updatePlayButtons(true);
    }
}

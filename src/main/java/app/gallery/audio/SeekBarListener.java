/*
 * Acts only when the user releases the seek bar. The bar's 0–100 value becomes a millisecond
 * position, the player jumps there and resumes, and progress updates restart.
 */
package app.gallery.audio;

import android.widget.SeekBar;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final GalleryAudioPlayerActivity activity;

    public SeekBarListener(GalleryAudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        GalleryAudioPlayerActivity.setPlayButtonsVisible(activity, true);
        GalleryAudioPlayer audioPlayer = activity.audioPlayer;
        int progress = seekBar.getProgress();
        int duration = audioPlayer.player.getDuration();
        // Progress is a percentage of the duration; for a 200000 ms track at 25 this gives 200000
        // * 25 / 100 = 50000 ms.
        int seekPos = duration * progress / 100;
        audioPlayer.player.seekTo(seekPos);
        audioPlayer.player.start();
        activity.audioPlayer.startProgressUpdates();
    }

}

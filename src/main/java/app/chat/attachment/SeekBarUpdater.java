/*
 * Refreshes an audio row's seek bar and elapsed time on the main thread, posted by the manager's
 * timer task.
 */
package app.chat.attachment;

import android.media.MediaPlayer;

import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class SeekBarUpdater implements Runnable {

    public final MediaPlayer player;
    public final AudioPlaybackBinding binding;

    public SeekBarUpdater(AudioPlaybackBinding binding, MediaPlayer player) {
        this.binding = binding;
        this.player = player;
    }


    @Override
    public void run() {
        // A row that no longer matches the loaded id is left alone.
        if (binding.holder.data.rowId == binding.playerManager.currentId) {
            AudioEntry.AudioViewHolder holder = binding.holder;
            AudioPlayerManager playerManager = binding.playerManager;
            if (player != null) {
                boolean playing = player.isPlaying();
                int currentPosition = player.getCurrentPosition();
                float percent = 0f;
                int duration = player.getDuration();
                // A zero duration leaves 0 instead of dividing by it; 45000 of 180000 ms gives 25.
                if (duration != 0) {
                    percent = (float) currentPosition / duration * 100;
                }
                // never move the seek bar backwards
                if (holder.seekBar.getProgress() <= percent) {
                    holder.seekBar.setProgress((int) percent);
                    if (player.isPlaying()) {
                        holder.durationText.setText(MyFirebaseMessagingService.PushHelpers.formatDuration(currentPosition));
                    }
                }
                // Rescheduling only while playing keeps the roughly 100 ms poll alive; a pause or
                // the end stops it.
                if (playing) {
                    playerManager.startProgressUpdates();
                }
            }
        }
    }
}

/*
 * Resets an audio row when playback ends: the shared player rewinds to the start, the seek bar
 * empties, the play icon returns and the full duration is shown again.
 */
package app.chat.attachment;

import android.media.MediaPlayer;

import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlaybackBinding binding;

    public AudioCompletionListener(AudioPlaybackBinding binding) {
        this.binding = binding;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.seekTo(0);
        binding.holder.seekBar.setProgress(0);
        binding.audioEntry.updatePlayButton(true,binding.holder);
        binding.holder.durationText.setText(MyFirebaseMessagingService.PushHelpers.formatDuration(mediaPlayer.getDuration()));
    }

}

package app.chat.attachment;

import android.media.MediaPlayer;

import com.callmama.rcs.R;

/**
 * Starts a voice note once the player has it ready, shows the stop icon on its row and starts the
 * progress updates of the row's seek bar.
 */
public class AudioPreparedListener implements MediaPlayer.OnPreparedListener {

	public final AudioPlayerManager manager;
	public final AudioEntry.AudioViewHolder holder;

	public AudioPreparedListener(AudioPlayerManager manager, AudioEntry.AudioViewHolder holder) {
		this.manager = manager;
		this.holder = holder;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		holder.playButton.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
		manager.startProgressUpdates();
	}
}

package app.chat.attachment;

import android.content.Context;
import android.widget.SeekBar;

import app.store.Releasable;

/**
 * The seek bar of a voice note (0 to 100): moving it seeks the player when this note is the one
 * loaded, otherwise it keeps the position for when the note is played.
 */
public class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {

	public final AudioEntry entry;
	public final AudioEntry.AudioViewHolder holder;
	public final Releasable cache;
	public final Context context;
	/** The note's length in seconds, 0 when unknown. */
	public final int durationSeconds;

	public AudioSeekListener(AudioEntry entry, AudioEntry.AudioViewHolder holder, Releasable cache, Context context, int durationSeconds) {
		this.entry = entry;
		this.holder = holder;
		this.cache = cache;
		this.context = context;
		this.durationSeconds = durationSeconds;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser || !(cache instanceof AudioPlayerManager) || holder.data == null) {
			return;
		}
		AudioPlayerManager manager = (AudioPlayerManager) cache;
		if (manager.player == null) {
			return;
		}
		if (holder.data.rowId == manager.currentId) {
			int duration = manager.player.getDuration();
			manager.player.seekTo(duration * progress / 100);
		} else if (durationSeconds > 0) {
			int duration = durationSeconds * 1000;
			AudioPlayerManager.PlaybackPosition previous = manager.positions.get(holder.data.rowId, null);
			manager.positions.put(holder.data.rowId,
					manager.new PlaybackPosition(previous != null ? previous.uri : null, duration * progress / 100, duration));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

/*
 * Owns the single MediaPlayer that all audio rows share. currentId names the row whose source is
 * loaded, positions keeps pause positions per row id, pendingId marks a row waiting for its
 * download, and entry holds the binding of the row shown as playing. play switches, pauses or
 * resumes the source; a row is then bound and startProgressUpdates polls through a one-shot Timer
 * task that SeekBarUpdater reschedules while audio plays. destroy releases the player.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.callmama.rcs.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import androidx.collection.LongSparseArray;

import app.store.Releasable;
import lib.voip.log.AppLog;

public class AudioPlayerManager implements Releasable {
    public PlaybackListener entry;

    public long pendingId = -1;

    public MediaPlayer player;
    public LongSparseArray<PlaybackPosition> positions = new LongSparseArray<>();
    public long currentId = -1;
    public Timer timer;

    public AudioPlayerManager() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Tapping the playing row pauses it and saves its position. Tapping another row while one
     * plays saves the old position, loads the new source and resumes from a saved position if
     * there is one. When idle, a first play loads and prepares, the loaded row resumes directly,
     * and any other row is loaded as a switch.
     */
    public void play(final long id, final Uri uri, final Context context, final AudioEntry.AudioViewHolder aviewHolder) {
        // A Uri without a path is ignored, leaving the player untouched.
        if (uri.getPath() == null) {
            return;
        }

        if (player.isPlaying()) {
            player.pause();
            if (id == currentId) {
                // same id was playing and still playing
                positions.put(id,
                        new PlaybackPosition(uri, player
                                .getCurrentPosition(), player.getDuration()));
            } else {
                // The old row's position is stored under currentId before reset discards it.
                positions.put(currentId,
                        new PlaybackPosition(uri, player
                                .getCurrentPosition(), player.getDuration()));
                player.reset();
                setSource(context, id, uri);

                // setSource sets currentId to -1 when setDataSource fails, so this comparison
                // skips preparing a player that has no source; the same check follows each
                // setSource below.
                if (currentId == id) player.prepareAsync();

                // A saved position swaps the prepared listener for one that seeks there before
                // starting.
                if (positions.get(id,null) != null) {
                    seekAndStart(positions.get(id,null).position, aviewHolder);
                } else {
                    player.setOnPreparedListener(new AudioPreparedListener(this, aviewHolder));
                }
            }
            // Pausing ends with the play icon, whichever branch ran.
            aviewHolder.playButton
                    .setBackgroundResource(R.drawable.ic_play_grey600_48dp);

        } else {
            // currentId below zero means nothing is loaded, as before the first play or after a
            // failed setSource.
            if (currentId < 0) {
                setSource(context, id, uri);
                player.setOnPreparedListener(new AudioPreparedListener(this, aviewHolder));

                if (currentId == id) player.prepareAsync();

            } else {
                if (id == currentId) {
                    // play if the MediaPlayer is already prepared
                    player.start();
                    aviewHolder.playButton
                            .setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
                } else {
                    // reset and play the selected audio
                    player.reset();
                    setSource(context, id, uri);

                    if (currentId == id) player.prepareAsync();
                    if (positions.get(id,null) != null) {
                        seekAndStart(positions.get(id,null).position, aviewHolder);
                    } else {
                        player
                                .setOnPreparedListener(new AudioPreparedListener(this, aviewHolder));
                    }

                }
            }
        }

        // Once playback ends, forget the saved position and stop the progress updates
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Acts only when a pause position was saved for this id; startProgressUpdates
                // installs its own completion listener, replacing this one whenever a binding
                // exists.
                if (positions.get(id) != null) {
                    positions.remove(id);

                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    entry = null;

                }

            }
        });

    }

    /**
     * Seeks to the given position and starts playback once the player is prepared.
     */
    public final void seekAndStart(final int position,
                              final AudioEntry.AudioViewHolder viewHolder) {
        // position is in milliseconds, as getCurrentPosition reported it when saved; the seek and
        // start wait for the prepared callback.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(position);
                mp.start();
                viewHolder.playButton
                        .setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
            }
        });
    }


    /**
     * currentId returns to -1 if setDataSource throws; the IOException is only logged.
     */
    public final void setSource(final Context context, final long id, final Uri uri) {
        currentId = id;
        try {
            player.setDataSource(context, uri);
        } catch (IOException e) {
            currentId = -1;
            AppLog.Logger.error("AudioEntryCache", e);
        }
    }

    @Override
    public void destroy() {
        entry = null;
        // Cancelling the timer drops the scheduled update task before the player is torn down.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (null != player) {
            if (player.isPlaying()) {
                player.pause();
            }
            // reset then release frees the native player; player becomes null and currentId -1, so
            // no row counts as loaded.
            player.reset();
            player.release();
            player = null;
            currentId = -1;
        }

    }

    public void startProgressUpdates() {
        // Without a bound row, nothing is scheduled. The Timer is created lazily and reused. Each
        // call schedules one run 100 ms later, and SeekBarUpdater calls back here while audio
        // plays, which gives a repeating poll.
        if (entry != null) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's background thread and reads player and entry
                    // when it fires. It posts the UI work to the activity's main thread, and a
                    // finishing activity gets no update.
                    MediaPlayer mediaPlayer = player;
                    AudioPlaybackBinding binding = (AudioPlaybackBinding) entry;
                    Activity activity = binding.activity;
                    if (activity != null && !activity.isFinishing()) {
                        binding.activity.runOnUiThread(new SeekBarUpdater(binding, mediaPlayer));
                    }

                }
            }, 100);
            // Each call swaps the completion listener for one tied to the current binding,
            // replacing the one play installed.
            player.setOnCompletionListener(new AudioCompletionListener((AudioPlaybackBinding) entry));
        }
    }


    /**
     * Empty marker type; wherever entry is read, it is cast to AudioPlaybackBinding.
     */
    public interface PlaybackListener {
    }


    /**
     * Saved pause state for one row: position and duration in milliseconds as the player reported
     * them, plus a Uri.
     */
    public class PlaybackPosition {
        public int position;
        public int duration;
        public Uri uri;
        public PlaybackPosition(
                Uri uri, int position, int duration) {
            this.uri = uri;
            this.position = position;
            this.duration = duration;
        }
    }
}

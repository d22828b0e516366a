/*
 * Wraps one MediaPlayer set to the music stream. play loads a path and starts playback once
 * asynchronous preparation completes. startProgressUpdates does nothing without a listener; with
 * one, it queues a progress refresh on the activity's UI thread 100 ms later and installs the
 * end-of-track handler. The listener must be a PlayerActivityListener, because both steps cast to
 * that type.
 */
package app.gallery.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryAudioPlayer
{
    public interface PlaybackListener {
    }

    public MediaPlayer player;
    public PlaybackListener listener;
    /**
     * Created lazily on the first startProgressUpdates call and reused by later calls.
     */
    public Timer progressTimer;

    public GalleryAudioPlayer()
    {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void play(String path)
    {
        try
        {
            // The player must be idle here, so callers switching tracks reset it before calling
            // play.
            player.setDataSource(path);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mpp) {
                    player.start();
                }
            });
        }
        catch (IOException ex)
        {
            Log.e("GalleryAudioPlayer", "", ex);
        }
    }

    public void startProgressUpdates()
    {
        if (listener != null)
        {
            if (progressTimer == null) progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PlayerActivityListener listenerCopy = (PlayerActivityListener) GalleryAudioPlayer.this.listener;
                    MediaPlayer playerCopy = GalleryAudioPlayer.this.player;
                    listenerCopy.activity.runOnUiThread(new PreparedRunnable(listenerCopy, playerCopy));
                }
            }, 100);

            player.setOnCompletionListener(new CompletionListener((PlayerActivityListener) listener));
        }
    }
}

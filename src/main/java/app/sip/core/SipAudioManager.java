/*
 * Plays ringtones, ringback, beeps and hold music through MediaPlayer, and drives the vibrator for
 * ringing. startPlayer and playResource create players, and releasePlayer stops and frees them
 * while swallowing errors. The stop methods either release beepPlayer or clear a thread's running
 * flag and then drop the reference. A RingingThread starts vibrating in start(), keeps its player
 * while running is true, and when running is cleared it releases the player and cancels the
 * vibrator.
 */
package app.sip.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.IOException;

import lib.voip.log.AppLog;
import sip.base.SipManager2;
import sip.base.VideoSettingsListener;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.settings.preference.VibrationPreference;

public class SipAudioManager extends VideoSettingsListener {
    public AudioManager audioManager;
    public Vibrator vibrator;
    public MediaPlayer beepPlayer;

    public RingingThread ringingThread;
    public RingingThread ringbackThread;

    public Context context;


    public SipAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final Uri getResourceUri(int resource) {
        Uri uri = Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), resource));
        return uri;
    }

    public final MediaPlayer startPlayer(final Uri uri, final int stream, final boolean loop) {
        MediaPlayer p = null;
        try {
            p = new MediaPlayer();
            AppLog.Logger.debug("SipAudioManager playing with media player: " + uri);
            p.setDataSource(context, uri);
            p.setAudioStreamType(stream);
            // Looping players stay alive after completion, while one-shot players release
            // themselves when playback ends.
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    if (!loop) {
                        AppLog.Logger.debug("SipAudioManager releasing media player on completion");
                        releasePlayer(mp);
                    }
                }
            });
            p.prepare();
            p.start();
            p.setLooping(loop);

        } catch (Exception e) {
            AppLog.Logger.warn("SipAudioManager error starting media player");

            // Any failure releases the partly built player and returns null, so callers must check
            // for null.
            releasePlayer(p);
            p = null;
        }

        return p;
    }


    public final void releasePlayer(final MediaPlayer p) {

        if (p != null) {
            try {
                // Stop and release are tried separately, so a stop that throws in the player's
                // current state still lets release run.
                p.stop();
            } catch (Exception e) {
                AppLog.Logger.warn("SipAudioManager error stoping media player: " + e);
            }
            try {
                p.release();
            } catch (Exception e) {
                AppLog.Logger.warn("SipAudioManager error releasing media player: " + e);
            }
        }
    }

    public final MediaPlayer playResource(int resId) {

        // Always uses the voice-call stream at 0.8 volume and loops until the caller releases the
        // player; an IOException returns null.
        MediaPlayer p = new MediaPlayer();
        p.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            p.setDataSource(context, getResourceUri(resId));
            p.prepare();
            p.setVolume(0.8f, 0.8f);
            p.setLooping(true);
            p.start();
            return p;
        } catch (IOException e) {
            AppLog.Logger.error(e);
            p.release();
        }
        return null;
    }

    public void stopBeep() {
        AppLog.Logger.debug("SipAudioManager - stopBeepBeep");
        if (beepPlayer != null) {
            try {
                releasePlayer(beepPlayer);
                // The field is cleared once the player has been released.
                beepPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same release as stopBeep, but synchronized on the manager.
     */
    public synchronized void stopDialing() {
        AppLog.Logger.debug("SipAudioManager - Stop dialing");
        if (beepPlayer != null) {
            try {
                releasePlayer(beepPlayer);
                beepPlayer = null;
            } catch (Exception e) {
            }

        }
    }

    public synchronized void stopDialingThread() {
        if (ringbackThread != null) {
            synchronized (ringbackThread) {
                // Only the flag is cleared: the thread notices within its 100 ms poll and cleans
                // up on its own, and the reference is dropped without waiting for it.
                ringbackThread.running = false;
            }
            ringbackThread = null;
        }
    }

    public void stopHoldMusic() {
        if (beepPlayer != null) {
            try {
                releasePlayer(beepPlayer);
                beepPlayer = null;
            } catch (Exception e) {
                AppLog.Logger.error("Smth is wrong with stop play music on hold", e);
            }

        }
    }

    public void stopRingingThread() {
        if (ringingThread != null) {
            synchronized (ringingThread) {
                ringingThread.running = false;
            }
            ringingThread = null;
        }
    }


    @Override
    public void onSipStopped(SipManager2 sipManager) {

    }

    /**
     * vibrationType starts as TYPE_OFF and must be set before start() for vibration to happen; uri
     * may be null for vibration only.
     */
    public class RingingThread extends Thread {
        public VibrationPreference.Type vibrationType;
        public volatile boolean running = false;
        public Uri uri = null;
        public MediaPlayer player = null;

        public RingingThread(Uri uri) {
            this.uri = uri;
            vibrationType = VibrationPreference.Type.TYPE_OFF;

        }

        /**
         * Creates the looping player once, and again only after it is gone, for example after a
         * failed startPlayer. A readable, true bluetooth setting routes the ring through the
         * voice-call stream; otherwise, or if the setting can't be read, the ring stream is used.
         */
        public final void ensurePlayer() {
            if (uri == null) {
                return;
            }
            if (player == null) {
                AppSettings account = (AppSettings) VippieApplication.getAccount();
                boolean bluetooth = false;
                try {
                    bluetooth = account.settingsStore.settings.get("settings_key_bluetooth").getBoolean();
                } catch (Exception e) {
                }
                int stream = bluetooth ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
                player = startPlayer(uri, stream, true);
            }
        }


        @Override
        public void run() {

            // Returns at once if the thread was stopped before run began.
            if (!running) {
                return;
            }

            int lastMode = audioManager.getRingerMode();

            ensurePlayer();

            // Polls the ringer mode every 100 ms, and a change to normal calls ensurePlayer. The
            // outer loop resumes polling after an IllegalStateException or an interrupt, so only
            // running == false ends it.
            while (running) {
                try {
                    while (running) {

                        Thread.sleep(100);
                        int mode = audioManager.getRingerMode();
                        if (lastMode != mode) {
                            lastMode = mode;

                            if (lastMode == AudioManager.RINGER_MODE_NORMAL) {
                                ensurePlayer();
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    AppLog.Logger.error(e);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

			/*
             * always close player when not in use

			 */
            if (player != null) {
                // Once stopped, the player is released and the vibrator is cancelled, ending the
                // repeating pattern begun in start().
                player.release();
                player = null;
            }

            if (vibrator != null) {
                vibrator.cancel();
            }
        }

        @Override
        public synchronized void start() {
            // running is set before super.start(), so run sees true and doesn't return at once.
            running = true;
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && vibrationType.vibrationTimeParrent.length > 1) {
                // Repeat index 1 loops the pattern from its second entry until run cancels the
                // vibrator; TYPE_OFF's one-entry pattern means no vibration.
                vibrator.vibrate(vibrationType.vibrationTimeParrent, 1);
            }
            super.start();
        }
    }
}

/*
 * Carries the player activity as a PlaybackListener, so the audio player's timer and end-of-track
 * handlers can reach its views.
 */
package app.gallery.audio;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class PlayerActivityListener implements GalleryAudioPlayer.PlaybackListener {

    public final GalleryAudioPlayerActivity activity;

    public PlayerActivityListener(GalleryAudioPlayerActivity activity) {
        this.activity = activity;
    }
}

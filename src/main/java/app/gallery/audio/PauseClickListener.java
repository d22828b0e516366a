/*
 * Pauses the activity's shared player without rewinding, so the seek button later resumes from the
 * seek bar's position, and switches the buttons to their paused state.
 */
package app.gallery.audio;

import android.view.View;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class PauseClickListener implements View.OnClickListener {

    public final GalleryAudioPlayerActivity activity;

    public PauseClickListener(GalleryAudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.audioPlayer.player.pause();
        activity.updatePlayButtons(false);
    }
}

/*
 * Moves the activity's cursor to the next audio attachment and plays its file. It then resets the
 * seek bar, refreshes the pager status, restarts progress updates and shows the playing buttons.
 */
package app.gallery.audio;

import android.database.Cursor;
import android.view.View;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class NextClickListener implements View.OnClickListener {

    public final GalleryAudioPlayerActivity activity;

    public NextClickListener(GalleryAudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Past the last row, moveToNext fails and the cursor wraps to the first row; no new file
        // is started in that branch.
        if (activity.cursor.moveToNext()) {
            GalleryAudioPlayer player = activity.audioPlayer;
            AudioAttachmentEventData eventData = new AudioAttachmentEventData(activity.cursor);
            String filePath = eventData.getFilePath();
            // Pausing and resetting returns the shared player to idle, so play can set a new data
            // source on it.
            player.player.pause();
            player.player.reset();
            player.play(filePath);
        } else {
            activity.cursor.moveToFirst();
        }

        Cursor cursor = activity.cursor;
        activity.seekBar.setProgress(0);
        activity.showPagerStatus(cursor);
        activity.audioPlayer.startProgressUpdates();
        activity.updatePlayButtons(true);
    }
}

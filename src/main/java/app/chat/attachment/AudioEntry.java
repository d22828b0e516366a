/*
 * Renders a chat audio attachment row and connects it to the shared AudioPlayerManager. newView
 * picks the incoming or outgoing layout and collects the views. bindView shows the stored duration
 * and restores seek bar progress from a saved or live position. It wires the seek and play
 * listeners, and if this row is the one currently loaded, it rebinds the row so timer updates
 * reach this holder. A row marked pending shows a spinner until its file exists, then starts
 * playing and clears the mark.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.io.File;

import app.chat.SpanBounds;
import app.store.Releasable;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class AudioEntry extends EntryItem {
    public AudioEntry() {
        super();
    }

    @Override
    public void bindView(View itemView, Context mContext,
                         Cursor cursor, SpanBounds bounds, Releasable cache) {
        super.bindView(itemView, mContext, cursor, bounds, cache);
        AudioViewHolder aviewHolder = (AudioViewHolder) itemView.getTag();
        AudioAttachmentEventData audioEventData = (AudioAttachmentEventData) aviewHolder.data;
        // data4 holds the length in milliseconds as text; when it is empty, the seek listener gets
        // 0 instead of a parsed value.
        String duration = audioEventData.getValue("data4");
        if (TextUtils.isEmpty(duration)) {
            aviewHolder.durationText.setText(null);
            aviewHolder.seekBar.setOnSeekBarChangeListener(
                    new AudioSeekListener(this, aviewHolder, cache, mContext, 0));
        } else {
            aviewHolder.durationText.setText(MyFirebaseMessagingService.PushHelpers.formatDuration(Integer.parseInt(duration)));
            aviewHolder.seekBar.setOnSeekBarChangeListener(
                    new AudioSeekListener(this, aviewHolder, cache, mContext, Integer.parseInt(duration)));
        }

        aviewHolder.seekBar.setFocusable(false);

        AudioPlayerManager audioCache = (AudioPlayerManager) cache;

        aviewHolder.playButton.setOnClickListener(new AudioClickListener(this, aviewHolder, audioCache, mContext));

        if (audioCache != null) {
            float percent = 0f;
            SeekBar seekBar = aviewHolder.seekBar;
            long entryId = audioEventData.rowId;
            // A saved pause position wins; otherwise only the currently loaded row reads the live
            // player. Example: 30000 of 120000 ms gives 25 percent.
            AudioPlayerManager.PlaybackPosition pos = audioCache.positions.get(entryId, null);
            if (pos == null) {
                if (entryId == audioCache.currentId) {
                    percent = audioCache.player.getCurrentPosition() / (float) audioCache.player.getDuration() * 100;
                }

            } else {
                percent = pos.position / (float) pos.duration * 100;
            }
            seekBar.setProgress((int) percent);

            // Views are reused as the list scrolls, so the loaded entry re-registers the holder
            // that now shows it; every other row just shows the play icon.
            if (audioEventData.rowId == audioCache.currentId && mContext instanceof Activity) {
                if (audioCache.player.isPlaying()) {
                    updatePlayButton(false, aviewHolder);
                } else {
                    updatePlayButton(true, aviewHolder);
                }
                playAudio((Activity) mContext, aviewHolder, audioCache);
            } else {
                updatePlayButton(true, aviewHolder);
            }
        }
        // pendingId marks a row whose playback was asked for before its file was local. While the
        // file is missing and still downloadable, the spinner stays. Otherwise the mark is reset
        // to -1, and playback starts only if the path is non-empty and the file exists, so this
        // runs once per request.
        if (audioCache.pendingId == audioEventData.rowId) {
            if (!new File(audioEventData.getLocalPath()).exists() && audioEventData.isDownloadable()) {
                aviewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                aviewHolder.progressBar.setVisibility(View.GONE);
                String path = audioEventData.getLocalPath();

                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    audioCache.play(audioEventData.rowId,
                            Uri.parse(path), mContext, aviewHolder);
                    playAudio((Activity) mContext, aviewHolder, audioCache);
                }
                audioCache.pendingId = -1;
            }
        } else {
            aviewHolder.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Makes this row the manager's current binding. The previously bound row first gets its button
     * redrawn from the player's state, then progress polling restarts; the manager's timer task
     * and completion listener read the binding stored here.
     */
    public final void playAudio(Activity activity, AudioViewHolder aviewHolder, AudioPlayerManager audioCache) {
        AudioPlaybackBinding oldHolder = new AudioPlaybackBinding(this, activity, audioCache, aviewHolder);
        if (audioCache.entry != null) {
            // reset the play button of the previously bound entry
            AudioPlaybackBinding previous = (AudioPlaybackBinding) audioCache.entry;
            previous.audioEntry.updatePlayButton(!audioCache.player.isPlaying(), previous.holder);
        }
        audioCache.entry = oldHolder;

        audioCache.startProgressUpdates();
    }

    @Override
    public EntryViewHolder newViewHolder(Releasable cache) {
        return new AudioViewHolder(cache);
    }

    /**
     * bindView and the play listener cast the cache to AudioPlayerManager, the type built here.
     */
    @Override
    public Releasable createState() {
        return new AudioPlayerManager();
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent,
                        Cursor cursor, IEntryTypeProvider.ViewMode mode, Releasable cache) {
        View v;
        // Column 12 equal to 1 picks the incoming layout; any other value picks the outgoing one.
        int type = cursor.getInt(12);
        if (type == 1) {
            v = inflateLayout(inflater, cursor,
                    R.layout.audio_attachement_incomming_item, mode, cache);
        } else {
            v = inflateLayout(inflater, cursor, R.layout.audio_attachment_outgoing_item, mode,
                    cache);
        }
        // The tag is expected to be the AudioViewHolder from newViewHolder; its view fields are
        // filled here once per inflated view.
        AudioViewHolder holder = (AudioViewHolder) v.getTag();
        holder.durationText = (TextView) v
                .findViewById(R.id.messages_list_row_audio_player_duration);
        holder.playButton = (ImageView) v
                .findViewById(R.id.messages_list_row_image_audio_start_stop);
        holder.seekBar = (SeekBar) v
                .findViewById(R.id.messages_list_row_audio_player_seek_bar);
        holder.progressBar = (ProgressBar) v
                .findViewById(R.id.processing_progress);
        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

        return v;
    }

    /**
     * true draws the play icon and false the stop icon; callers pass true when playback is not
     * running and false while it is.
     */
    public final void updatePlayButton(boolean isPlaying, AudioViewHolder viewHolder) {

        if (isPlaying) {
            viewHolder.playButton
                    .setBackgroundResource(R.drawable.ic_play_grey600_48dp);
        } else {

            viewHolder.playButton
                    .setBackgroundResource(R.drawable.ic_stop_grey600_48dp);

        }
    }

    public static class AudioViewHolder extends EntryViewHolder {

        public ProgressBar progressBar;
        public TextView durationText;
        public ImageView playButton;
        public SeekBar seekBar;

        public AudioViewHolder(Releasable cache) {
            super(cache);
        }
    }
}

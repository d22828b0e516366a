/*
 * Plays one audio attachment and shows where it sits among the audio attachments of the same
 * conversation. onCreate binds the controls, gives every listener this activity, plays the file
 * path from the "data" extra, and starts a loader keyed by that event's type. When rows arrive,
 * bindCursor places the cursor on the playing event and shows a position-of-total status. The
 * static helpers take the activity as an argument, so they can swap the play and pause buttons and
 * refresh the times and the seek bar from outside the activity.
 */
package unique.packagename.features.player;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.callmama.rcs.R;

import app.gallery.audio.GalleryAudioPlayer;
import app.gallery.audio.NextClickListener;
import app.gallery.audio.PrevClickListener;
import app.gallery.audio.SeekBarListener;
import app.gallery.audio.SeekButtonListener;
import app.gallery.audio.PauseClickListener;
import app.gallery.audio.PlayerActivityListener;

import app.core.BaseActivity;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;

public class GalleryAudioPlayerActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public Button playButton;
	public Button pauseButton;
	public SeekBar seekBar;
	public TextView currentTimeText;
	public TextView leftTimeText;
	public GalleryAudioPlayer audioPlayer;
	public TextView statusText;
	public String phoneNumber;
	/**
	 * Null until the first load. On later loads it supplies the position to restore.
	 */
	public Cursor cursor = null;

	public void bindCursor(Cursor cursor) {
		if (this.cursor == null) {
			// On the first load, the scan starts at the first row and compares column 0 with the
			// row id of the playing event. If no row matches, it stops past the last row.
			cursor.moveToFirst();
			AudioAttachmentEventData event = getIntent().getParcelableExtra(
					"data");
			if (event != null) {
				long searchId = event.rowId;
				while (!cursor.isAfterLast() && cursor.getLong(0) != searchId)
					cursor.moveToNext();
			}
		} else {
			// On a reload, the same index is kept rather than the same row id.
			cursor.moveToPosition(this.cursor.getPosition());
		}
		showPagerStatus(cursor);
		// Stored after the status update, so the next reload reads the position from this load.
		this.cursor = cursor;
	}

	/**
	 * Update play/pause button visibility
	 */
	public final void updatePlayButtons(boolean isPlaying) {
		if (isPlaying) {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats milliseconds to a nice looking string.
	 */
	public final String formatTime(int milliSeconds) {
		String text = "";
		// For example, 75500 ms gives 75 seconds, then 1 minute and 15 seconds, then "1:15". 5000
		// ms gives "0:05" because of the padding zero.
		int seconds = milliSeconds / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		text += Integer.toString(minutes) + ":";
		if (seconds < 10)
			text += "0";
		text += Integer.toString(seconds);
		return text;
	}

	public final void showPagerStatus(Cursor cursor) {
		// For example, the third row of seven has position 2, and the status shows 3 of 7.
		int position = cursor.getPosition() + 1; // to start with 1
		int total = cursor.getCount();
		statusText.setText(String.format(getString(R.string.pager_status),
				position, total));
	}

	public static void setPlayButtonsVisible(
			GalleryAudioPlayerActivity activity, boolean visibility) {
		activity.updatePlayButtons(visibility);

	}

	public static void updateProgress(GalleryAudioPlayerActivity galp,
			MediaPlayer player) {

		if (player != null) {
			boolean isPlaying = player.isPlaying();
			int currentDuration = player.getCurrentPosition();
			int duration = player.getDuration();
			float seekBarProgress = 0;

			if (galp.currentTimeText != null)
				galp.currentTimeText.setText(galp.formatTime(currentDuration));
			if (galp.leftTimeText != null)
				galp.leftTimeText.setText("-"
						+ galp.formatTime(duration - currentDuration));

			// The zero check avoids dividing by a zero duration. For example, 75000 / 200000 * 100
			// = 37.5, which becomes 37 on the bar.
			if (duration != 0)
				seekBarProgress = ((float) currentDuration / duration) * 100;

			// The bar is only moved forward, so a bar already ahead of playback is left where it
			// is.
			if (galp.seekBar.getProgress() <= seekBarProgress)
				galp.seekBar.setProgress((int) seekBarProgress);

			// The next update is scheduled only while playing, so updates stop once playback
			// stops.
			if (isPlaying)
				galp.audioPlayer.startProgressUpdates();
		}

	}

	@Override
	public void finish() {
		// Pausing before finishing stops the audio when the activity closes.
		audioPlayer.player.pause();
		super.finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		phoneNumber = getIntent().getStringExtra("number");

		AudioAttachmentEventData aData = getIntent().getParcelableExtra("data");

		String uri = null;
		// Without a "data" extra, no file plays and no loader starts.
		if (aData != null)
			uri = aData.getFilePath();

		setContentView(R.layout.audio_player);

		statusText = (TextView) findViewById(R.id.viewer_status_text);

		// Mapping all the UI elements
		seekBar = (SeekBar) findViewById(R.id.progress);
		playButton = (Button) findViewById(R.id.button_play);
		pauseButton = (Button) findViewById(R.id.button_pause);
		currentTimeText = (TextView) findViewById(R.id.current_time);
		leftTimeText = (TextView) findViewById(R.id.left_time);
		audioPlayer = new GalleryAudioPlayer();

		ImageView next = (ImageView) findViewById(R.id.next);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		// Next and previous get listeners only when the layout has both views.
		if ((next != null) && (prev != null)) {
			next.setOnClickListener(new NextClickListener(this));
			prev.setOnClickListener(new PrevClickListener(this));
		}

		// Listeners
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		playButton.setOnClickListener(new SeekButtonListener(this));
		pauseButton.setOnClickListener(new PauseClickListener(this));

		audioPlayer.listener = new PlayerActivityListener(this);
		// Progress updates start before playback begins.
		audioPlayer.startProgressUpdates();

		// Playing music
		if (aData != null)
			audioPlayer.play(uri);
		// The event type is the loader id. 3 queries messages, 4 queries group chats, and any other
		// value gives no loader.
		if (aData != null)
			getSupportLoaderManager().initLoader(aData.getType(), null, this);

	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.audio_player);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {

		CursorLoader loader = null;

		switch (loaderID) {

		case 3: // Messages
			loader = new CursorLoader(
					GalleryAudioPlayerActivity.this,
					EventsContract.MessageColumns.MESSAGES_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION,
					"number=? AND subtype in (4)", new String[] { phoneNumber }, "timestamp");
			break;

		case 4: // Group
				// Chats
			loader = new CursorLoader(
					GalleryAudioPlayerActivity.this,
					EventsContract.GroupChatColumns.GROUP_CHAT_URI,
					EventsContract.EventColumns.EVENTS_PROJECTION,
					"number=? AND subtype in (4)", new String[] { phoneNumber },
					"timestamp");
			break;

		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// Set data here
		bindCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

}

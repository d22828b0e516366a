package app.core.features.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

/**
 * Plays the video of argument "uri" with play, pause and seek controls, from where it was left
 * when the screen comes back.
 */
public class VideoViewerFragment extends Fragment {

	public Uri uri;
	public VideoView videoView;
	public int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		uri = getArguments() == null ? null : (Uri) getArguments().getParcelable("uri");
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("position", position);
		}
		FrameLayout frame = new FrameLayout(getContext());
		videoView = new VideoView(getContext());
		frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		MediaController controller = new MediaController(getContext());
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		if (uri != null) {
			videoView.setVideoURI(uri);
		}
		return frame;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (uri != null) {
			videoView.seekTo(position);
			videoView.start();
		}
	}

	@Override
	public void onPause() {
		position = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}
}

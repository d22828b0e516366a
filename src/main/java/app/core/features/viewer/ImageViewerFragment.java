package app.core.features.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shows the picture of argument "uri" fitted to the screen; pinching and double taps zoom it.
 */
public class ImageViewerFragment extends Fragment {

	public Uri uri;
	public ImageViewTouch imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		uri = getArguments() == null ? null : (Uri) getArguments().getParcelable("uri");
		imageView = new ImageViewTouch(getContext(), null);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		if (uri != null) {
			AppImageLoader.getInstance().displayImage(uri.toString(), imageView);
		}
		return imageView;
	}
}

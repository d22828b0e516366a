/*
 * Video variant of the image viewer. It keeps all of ImageViewer's toolbar, transition, save,
 * touch-to-close and foreground behaviour. Only the fragment changes: it shows a
 * VideoViewerFragment given the same "uri" argument.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.core.features.viewer.VideoViewerFragment;

public class VideoViewer extends ImageViewer {

    /**
     * Uses "extra_uri" because ImageViewer.onCreate reads the URI under that key.
     */
    public static Intent newVideoIntent(final Context context, final Uri uri) {
        final Intent intent = new Intent(context, VideoViewer.class);
        final Bundle b = new Bundle();
        b.putParcelable("extra_uri", uri);
        intent.putExtras(b);
        return intent;
    }

    @Override
    public Fragment createFragment(final Uri uri) {
        VideoViewerFragment fragment = new VideoViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }
}

package app.attachment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a video file in an external player chosen by the system. It shares the file through a
 * FileProvider content URI with read permission granted.
 */
public class OpenVideoClickListener implements View.OnClickListener {
    public final AttachmentViewerAdapter viewer;
    public final File file;

    public OpenVideoClickListener(AttachmentViewerAdapter viewer, File file) {
        this.viewer = viewer;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        // Nothing happens when the file is absent or unreadable, for example while it is still
        // downloading.
        if (file.exists() && file.canRead()) {
            // The authority string must match a FileProvider declared in the app manifest, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(viewer.context,
                    "com.callmama.rcs.provider",
                    file);

            Intent openVideoIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the adapter's context even when
            // it is not an Activity.
            openVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openVideoIntent.setDataAndType(uri, "video/mp4");
            openVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            viewer.context.startActivity(openVideoIntent);
        }
    }
}

/*
 * Full-screen viewer for one media URI, passed under "extra_uri". It sets up a toolbar with an up
 * button and fades between screens. On a fresh start it loads the fragment that createFragment
 * returns; subclasses override createFragment to show other media in the same frame. The options
 * menu copies file-scheme media into the public attachments directory. Any touch the activity
 * receives closes it. onResume and onPause report this screen to the application as foreground or
 * background.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;

import java.io.File;
import java.io.IOException;

import app.core.features.viewer.ImageViewerFragment;
import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;

public class ImageViewer extends AppCompatActivity {

    public Uri imageUri;

    private static final java.lang.String TAG = "ImageViewer";

    public ImageViewer() {
        new Handler();
    }

    /**
     * The key "extra_uri" must match the one onCreate reads. VideoViewer's builder uses the same
     * key.
     */
    public static Intent newImageIntent(final Context context, final Uri uri) {
        final Intent intent = new Intent(context, ImageViewer.class);
        final Bundle b = new Bundle();
        b.putParcelable("extra_uri", uri);
        intent.putExtras(b);
        return intent;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade after finishing, so the up button and touch-to-close end with the same
        // transition.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Called before super.onCreate and setContentView because window features must be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_viewer);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        // Assumes setSupportActionBar installed the toolbar, so getSupportActionBar returns it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        imageUri = getIntent().getParcelableExtra("extra_uri");
        // A recreated screen keeps the fragment restored with its state (a video's position).
        if (savedInstanceState != null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Goes through the overridable createFragment, which lets VideoViewer swap the fragment
        // type while reusing this setup.
        transaction.replace(R.id.content_frame, createFragment(imageUri), null);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.viewer_menu_save:
            // Only file-scheme URIs are copied. For any other URI, or none, the item falls through
            // to default handling.
            if (imageUri == null || !URLUtil.isFileUrl(imageUri.toString())) {
                return super.onOptionsItemSelected(item);
            }
            new StringBuilder("ImageViewer saveMember image uri: ").append(imageUri).toString();
            // Saves the file under its original name in the public attachments directory, e.g. a
            // source ending in pic.jpg is copied to the attachments path followed by pic.jpg.
            final File sourceFile = new File(imageUri.getPath());
            final File destFile = new File(StorageUtils.getDirectory("attachments/", StorageUtils.StorageType.PUBLIC)
                    + sourceFile.getName());
            try {
                StorageUtils.copyFile(sourceFile, destFile);
                Toast.makeText(ImageViewer.this,
                        getString(R.string.viewer_save_confirmation),
                        Toast.LENGTH_LONG).show();
            } catch (final IOException e) {
                // On a copy failure the error is only logged, and no confirmation toast appears.
                Log.e(TAG, "", e);
            }
            break;
        case android.R.id.home:
            finish();
            break;
        }
        // Both handled cases still end in the default handling, so true is not returned here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume so the application knows this screen has left the foreground.
        VippieApplication.setForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        VippieApplication.setForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Guards against calling finish again for later touch events while the activity is already
        // closing.
        if (!isFinishing()) {
            finish();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Wraps the URI under "uri" in the fragment's arguments. The viewer fragment reads it from
     * there.
     */
    public Fragment createFragment(final Uri uri) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }
}

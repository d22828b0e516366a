/*
 * Hosts the wallpaper gallery by loading a single-frame layout and putting a new gallery fragment
 * into its content frame. The screen title comes from a string resource.
 */
package unique.packagename.features.wallpaper;

import android.os.Bundle;

import app.core.BaseActivity;
import app.core.features.wallpaper.WallpaperGalleryFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;

public class WallpaperGalleryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.base_frame);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Using replace instead of add drops any fragment already in the frame, and each onCreate
        // builds a new gallery fragment.
        transaction.replace(R.id.content_frame, new WallpaperGalleryFragment(), null);
        transaction.commit();
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.wallpaper_chooser_wallpaper_galery);
    }
}

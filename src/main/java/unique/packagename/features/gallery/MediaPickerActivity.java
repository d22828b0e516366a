/*
 * Lets the user pick images or videos from device storage, shown in tabs. onCreate reads the item
 * limit and binds the pager and tab strip. It then attaches a MediaPagerAdapter from
 * createAdapter, either right away when write storage permission is held or after EasyPermissions
 * reports a grant. The extra_allow_images and extra_allow_video extras decide which of the two
 * MediaPickFragment pages exist.
 */
package unique.packagename.features.gallery;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import pub.devrel.easypermissions.EasyPermissions;

import com.astuetz.PagerSlidingTabStrip;
import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;

import app.core.GroupChatEventListener;
import app.core.BaseActivity;
import app.core.features.gallery.MediaPickFragment;

import app.ui.presence.SubpixelSpan;

import unique.packagename.widget.MotorTrackerViewPager;

public class MediaPickerActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    public FragmentPagerAdapter pagerAdapter;
    public MotorTrackerViewPager viewPager;
    public PagerSlidingTabStrip tabStrip;

    /**
     * The default of 9 applies only when the intent has no extras; extras without max_items make
     * getInt return 0.
     */
    public int maxItems = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_media_pick);
        if(getIntent().getExtras()!=null)
            maxItems = getIntent().getExtras().getInt("max_items");
        viewPager = (MotorTrackerViewPager) findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The pager is built at once only when hasPermissions returns true; otherwise
        // onPermissionsGranted builds it after request code 8 succeeds, and onPermissionsDenied
        // closes the screen.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            pagerAdapter = createAdapter();

            // Keeps up to two neighbouring pages alive; since there are at most two pages, both
            // stay loaded.
            viewPager.setOffscreenPageLimit(2);

            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "We require Storage Permission.", 8,
                    perms);
        }
    }

    @Override
    public void onBackPressed() {
        // The tab strip is made visible again before the default back handling runs.
        tabStrip.setVisibility(View.VISIBLE);
        super.onBackPressed();

    }
    public FragmentPagerAdapter createAdapter(){
        Intent intent = getIntent();
        // Both extras default to true, so an intent carrying neither of them gets both pages.
        boolean allowImage = intent.getBooleanExtra("extra_allow_images", true);
        boolean allowVideo = intent.getBooleanExtra("extra_allow_video", true);

        return new MediaPagerAdapter(getSupportFragmentManager(), allowImage,allowVideo);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passing the result on lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied for request code 8.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

// Forward the results to the permission callbacks
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Same setup as the granted branch in onCreate; viewPager and tabStrip were already bound
        // there.
        pagerAdapter = createAdapter();

        viewPager.setOffscreenPageLimit(2);

        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Any denial closes the picker; no settings dialog is offered here.
        finish();
    }


    public class MediaPagerAdapter extends FragmentPagerAdapter {

        /**
         * Titles are indexed by page position: 0 is images, 1 is video; with images disallowed, 0 is video.
         */
        public String tabTitles[] = new String[]{getString(R.string.tab_images), getString(R.string.tab_video)};
        public ArrayList<GroupChatEventListener> fragments = new ArrayList<GroupChatEventListener>();

        public MediaPagerAdapter(FragmentManager fm, boolean addImages,boolean addVideos) {
            super(fm);
            // Both flags true give images at 0 and video at 1 with both titles. Video only gives
            // one page and a one-entry title array. Images only keeps both titles with a single
            // page. Neither flag gives zero pages.
            if(addImages) {
                MediaPickFragment galleryImageFragment = new MediaPickFragment();
                fragments.add(galleryImageFragment);
            }
            if(addVideos){
                if(!addImages)
                    tabTitles = new String[]{getString(R.string.tab_video)};
                MediaPickFragment galleryVideoFragment =  new MediaPickFragment();
                // The video page differs from the image page only by its VIDEO filter.
                galleryVideoFragment.filter = MediaPickFragment.Filter.VIDEO;
                fragments.add(galleryVideoFragment);
            }

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString s = new SpannableString(tabTitles[position]);
            // Each title is wrapped whole in a SubpixelSpan before it is returned.
            s.setSpan(new SubpixelSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return s;
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.gallery_title);
    }

}

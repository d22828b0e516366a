/*
 * Shows a chat's shared media, documents and links as three tabs once storage permission is
 * available. onCreate checks read and write storage permission and otherwise requests it with code
 * 7, leaving the pager to the EasyPermissions callbacks. TabsAdapter reads the contact number and
 * chat type from the launching intent and picks free-chat or group-chat attachment filters.
 */
package unique.packagename.features.gallery;

import android.Manifest;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import pub.devrel.easypermissions.EasyPermissions;

import com.astuetz.PagerSlidingTabStrip;
import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;

import app.core.BaseActivity;
import app.core.GroupChatEventListener;
import app.core.features.gallery.MediaGalleryFragment;
import app.core.messages.attachments.AttachmentListFragment;

import app.ui.presence.SubpixelSpan;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class GalleryActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // When hasPermissions returns false, no pager is built here; it is built later in
        // onPermissionsGranted, and onPermissionsDenied closes the screen.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            setupPager();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "We require Storage Permission.", 7,
                    perms);
        }

    }

    public final void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());

        if (pager != null) {
            // Keeps up to two pages on either side alive, so with three tabs all of them stay in
            // memory.
            pager.setOffscreenPageLimit(2);
            pager.setAdapter(adapter);
        }
        if (tabs != null)
            tabs.setViewPager(pager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass gets the result first; forwarding it afterwards is what makes
        // EasyPermissions invoke onPermissionsGranted or onPermissionsDenied here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

// Forward the results to the permission callbacks
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        setupPager();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Only when the user chose never to be asked again is a dialog shown that leads to the
        // app's settings; the activity finishes in every denial case.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            String rationale = null;
            String positiveButton = null;
            String negativeButton = null;

            int theme = -1;
            // Each local string starts as null, so each ternary falls back to a default: the
            // library's rationale and title strings and the platform OK and Cancel labels. Theme
            // -1 and request code 16061 go to the builder as they are.
            rationale = TextUtils.isEmpty(rationale) ? getString(pub.devrel.easypermissions.R.string.rationale_ask_again) : rationale;
            String title = TextUtils.isEmpty(null) ? getString(pub.devrel.easypermissions.R.string.title_settings_dialog) : null;
            positiveButton = TextUtils.isEmpty(positiveButton) ? getString(android.R.string.ok) : positiveButton;
            negativeButton = TextUtils.isEmpty(negativeButton) ? getString(android.R.string.cancel) : negativeButton;
            new AppSettingsDialog.Builder(this).setThemeResId(theme).setRationale(rationale).setTitle(title)
                    .setPositiveButton(positiveButton).setNegativeButton(negativeButton).setRequestCode(16061)
                    .build().show();
        }

        finish();
    }

    public class TabsAdapter extends FragmentPagerAdapter {

        /**
         * The three titles follow the order of the three fragments built in the constructor:
         * media, files, links.
         */
        public String tabTitles[] = new String[]{getString(R.string.tab_media), getString(R.string.tab_docs), getString(R.string.tab_links)};
        public ArrayList<GroupChatEventListener> fragments = new ArrayList<GroupChatEventListener>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
            String chatNumber = getIntent().getStringExtra("contactnumber");
            // getExtras() must be non-null here, so the launching intent has to carry extras;
            // chattype is read as a serialized ChatType.
            PolicyOptionsChatFragment.ChatType chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get("chattype");
            Fragment fragment = new MediaGalleryFragment();
            Bundle args = new Bundle();
            args.putString("number", chatNumber);
            args.putSerializable("chattype", chatType);
            // The media fragment gets the number and chat type as arguments, while the attachment
            // lists get only the number through newInstance.
            fragment.setArguments(args);
            ((ArrayList) fragments).add(fragment);

            // Only FREE_CHAT selects the free-chat filters; any other value, including a missing
            // chattype, gets the group-chat filters.
            if (getIntent().getExtras().get("chattype") == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra("contactnumber")));
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra("contactnumber")));
            } else {
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra("contactnumber")));
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra("contactnumber")));
            }

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Items come back in insertion order: 0 is media, 1 is files, 2 is links.
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString s = new SpannableString(tabTitles[position]);
            // The whole title is wrapped in a SubpixelSpan that is inclusive at both ends.
            s.setSpan(new SubpixelSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return s;
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.media_links_docs);
    }

}

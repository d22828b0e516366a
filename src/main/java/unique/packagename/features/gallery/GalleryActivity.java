package unique.packagename.features.gallery;

import android.Manifest;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import c.k.a.g_2;
import c.k.a.m_2;
import c.t.x;

import com.astuetzC.PagerSlidingTabStrip;
import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.List;

import l.a.a.d_2;

import app.core.BaseActivity;
import app.core.GroupChatEventListener;
import app.core.features.gallery.MediaGalleryFragment;
import app.core.messages.attachments.AttachmentListFragment;

import app.ui.presence.SubpixelSpan;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * Shows a chat's media, documents and links as tabs once storage permission is held.
 */
public class GalleryActivity extends BaseActivity implements l.a.a.b {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // When x.J returns false, no pager is built here; it is built later in f0, and k closes
        // the screen.
        if (x.J(this, perms)) {
            // Already have permission, do the thing
            setupPager();
        } else {
            // Do not have permissions, request them now
            x.Y(this, "We require Storage Permission.", 7,
                    perms);
        }

    }

    public final void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());

        if (pager != null) {
            // A limit of 2 keeps all three tabs alive, whichever tab is current.
            pager.setOffscreenPageLimit(2);
            pager.setAdapter(adapter);
        }
        // tabs.setViewPager is still called if pager is null.
        if (tabs != null)
            tabs.setViewPager(pager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

// Forward the results to the permission callbacks
        x.T(requestCode, permissions, grantResults, this);
    }

    @Override
    public void f0(int requestCode, List<String> perms) {
        setupPager();
    }

    @Override
    public void k(int requestCode, List<String> perms) {

        if (x.c0(this, perms)) {
            String rationale = null;
            String positiveButton = null;
            String negativeButton = null;

            int theme = -1;
            // Every dialog text is left null, so each one falls back to its default string.
            rationale = TextUtils.isEmpty(rationale) ? getString(d_2.rationale_ask_again) : rationale;
            String title = TextUtils.isEmpty(null) ? getString(d_2.title_settings_dialog) : null;
            positiveButton = TextUtils.isEmpty(positiveButton) ? getString(android.R.string.ok) : positiveButton;
            negativeButton = TextUtils.isEmpty(negativeButton) ? getString(android.R.string.cancel) : negativeButton;
            new AppSettingsDialog(this, theme, rationale, title, positiveButton, negativeButton, 16061, 0, null).d();
        }

        finish();
    }

    public class TabsAdapter extends m_2 {

        /**
         * Title order must match the order fragments are added: media, then documents, then links.
         */
        public String tabTitles[] = new String[]{getString(R.string.tab_media), getString(R.string.tab_docs), getString(R.string.tab_links)};
        public ArrayList<GroupChatEventListener> fragments = new ArrayList<GroupChatEventListener>();

        public TabsAdapter(g_2 fm) {
            super(fm);
            String chatNumber = getIntent().getStringExtra("contactnumber");
            // The intent must carry extras with "chattype", or getExtras() returns null and this
            // line fails.
            PolicyOptionsChatFragment.ChatType chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get("chattype");
            Fragment fragment = new MediaGalleryFragment();
            Bundle args = new Bundle();
            args.putString("number", chatNumber);
            args.putSerializable("chattype", chatType);
            fragment.setArguments(args);
            ((ArrayList) fragments).add(fragment);

            // The chat type is compared by identity; anything other than FREE_CHAT, including
            // null, gets the group chat lists.
            if (getIntent().getExtras().get("chattype") == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra("contactnumber")));
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra("contactnumber")));
            } else {
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra("contactnumber")));
                fragments.add(AttachmentListFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra("contactnumber")));
            }

        }

        @Override
        public int h() {
            // There are always three fragments, so every position maps to an entry in tabTitles.
            return fragments.size();
        }

        @Override
        public Fragment s(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence j(int position) {
            SpannableString s = new SpannableString(tabTitles[position]);
            // The span covers the whole title, from 0 to its length.
            s.setSpan(new SubpixelSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return s;
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.media_links_docs);
    }

}

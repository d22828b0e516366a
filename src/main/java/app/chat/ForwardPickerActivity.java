/*
 * Hosts a three-tab picker where the user checks message threads and contacts to forward something
 * to, then hands the chosen targets to a subclass through sendTargets. onCreate builds the picker
 * fragments into the shared pickers list, which the pager adapter, updateShareVisibility and
 * ShareClickListener all read, and which the adapter also writes back into. updateShareVisibility
 * shows the share button only while at least one row is checked in some tab. Tapping the button
 * lets ShareClickListener turn the selections into ForwardTarget objects and pass them to
 * sendTargets.
 */
package app.chat;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.BaseActivity;
import app.core.GroupChatEventListener;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.chat.picker.PickerHost;

import app.contacts.list.ContactListFragment;

import app.ui.presence.SubpixelSpan;

import com.astuetz.PagerSlidingTabStrip;
import com.callmama.rcs.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;

public abstract class ForwardPickerActivity extends BaseActivity implements PickerHost {

    public FloatingActionButton shareButton;

    /**
     * Inner, not static, so code outside the activity creates one with picker.new
     * ForwardTarget(...). Holds the address to send to and a type value: ShareClickListener passes
     * a thread's own type for threads and 3 for contacts.
     */
    public class ForwardTarget {
        public SipFormattedUri uri;
        public int type;

        public ForwardTarget(SipFormattedUri uri, int type) {
            this.uri = uri;
            this.type = type;
        }
    }

    /**
     * Picker pages in tab order: recent threads, group chats, contacts. Every entry must also be a
     * Fragment, and the adapter's instantiateItem puts the live fragment instance back at its
     * position.
     */
    public List<GroupChatEventListener> pickers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MsgThreadsPickMode msgThreadsPickMode = MsgThreadsPickMode.MULTIPLE;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_picker);
        ViewPager mPager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        setSupportActionBar((androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0F);
        pickers = new ArrayList<>();
        pickers.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.RECENT, msgThreadsPickMode, false));
        pickers.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, msgThreadsPickMode, false));
        pickers.add(ContactListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER, false));
        PickerPagerAdapter mAdapter = new PickerPagerAdapter(getSupportFragmentManager(), pickers);
        // With three pickers this keeps two pages beside the visible one, so all three stay
        // instantiated and their lists and selections can be read from any tab.
        mPager.setOffscreenPageLimit(pickers.size() - 1);
        mPager.setAdapter(mAdapter);
        mTabs.setViewPager(mPager);

        shareButton = (FloatingActionButton) findViewById(R.id.share_fab);
        shareButton.setOnClickListener(new ShareClickListener(this));
    }

    public abstract void sendTargets(Collection<ForwardTarget> targets);

    @Override
    public void updateShareVisibility() {
        // Sums the checked rows across every tab; an entry of neither picker type adds 0.
        int count = 0;
        for (GroupChatEventListener picker : pickers) {
            int val = 0;
            if (picker instanceof ContactListFragment) {
                ContactListFragment contacts = (ContactListFragment) picker;
                val = contacts.getListView().getCheckedItemCount();
            } else if (picker instanceof MsgThreadsFragment) {
                MsgThreadsFragment threads = (MsgThreadsFragment) picker;
                threads.ensureListView();
                val = threads.listView.getCheckedItemCount();
            }
            count += val;
        }
        // GONE rather than INVISIBLE, so the button takes no space while nothing is picked.
        shareButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getPickerTitle() {
        return getString(R.string.forward_contact_pick_title);
    }

    @Override
    public String getScreenTitle() {
        return getPickerTitle();
    }


    /**
     * Serves the pickers list as pages. Each entry must also be a Fragment, since getItem casts it.
     */
    public class PickerPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * Both arrays are indexed by pager position in the same order as pickers, so they need one
         * entry per page.
         */
        public int icons[] = {
                R.drawable.ic_recents_selected,
                R.drawable.tab_messages,
                R.drawable.tab_contacts
        };

        public int titles[] = {
                R.string.forward_tab_recent,
                R.string.forward_tab_gc,
                R.string.forward_tab_contact
        };

        public List<GroupChatEventListener> pages;

        public PickerPagerAdapter(FragmentManager fm, List<GroupChatEventListener> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) pages.get(position);
        }

        /**
         * When the activity is recreated, FragmentPagerAdapter can return a fragment the
         * FragmentManager already holds instead of calling getItem; storing that instance back
         * keeps pickers pointing at the fragments on screen, which updateShareVisibility and
         * ShareClickListener read.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            pages.set(position, (GroupChatEventListener) item);
            return item;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The span covers the whole label and is inclusive at both ends, so text inserted at
            // either edge would take it too.
            SpannableString span = new SpannableString(getString(titles[position]));
            span.setSpan(new SubpixelSpan() , 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return span;
        }

        @Override
        public int getPageIconResId(int position) {
            return icons[position];
        }

    }

}

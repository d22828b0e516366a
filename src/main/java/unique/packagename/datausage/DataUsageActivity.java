/*
 * Shows data usage on two swipeable tabs, each a DataUsageFragment told its view through KEY_MODE:
 * 0 for messages, 1 for size. The adapter builds both fragments up front and keeps its list
 * pointing at the instances the pager really displays. This lets the refresh menu item reach the
 * fragment on the current page. The tab strip takes its tabs from the same adapter, through its
 * titles and custom tab views.
 */
package unique.packagename.datausage;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import core.app.datausage.DataUsageFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.callmama.rcs.R;

import java.util.ArrayList;

import app.ui.presence.SubpixelSpan;

import app.core.BaseActivity;

public class DataUsageActivity extends BaseActivity {
    public ViewPager viewPager;
    public PagerSlidingTabStrip tabStrip;
    public DataUsagePagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_usage);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        adapter = new DataUsagePagerAdapter(getSupportFragmentManager());
        // With only two pages, a limit of 2 keeps both fragments alive, so swiping never destroys
        // the other page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // The strip builds its tabs from the pager's adapter, so the adapter has to be set before
        // this call.
        tabStrip.setViewPager(viewPager);
    }

    public class DataUsagePagerAdapter extends FragmentPagerAdapter implements
            PagerSlidingTabStrip.CustomTabProvider {
        /**
         * Titles define the page count; their order must match the fragments list, with index 0
         * for messages and 1 for size.
         */
        public String[] titles = new String[] {
                getString(R.string.data_usage_tab_messages),
                getString(R.string.data_usage_tab_size) };

        /**
         * Index i holds the fragment shown on page i; instantiateItem keeps it in step with what
         * the pager shows.
         */
        public ArrayList<DataUsageFragment> fragments = new ArrayList<DataUsageFragment>();

        public DataUsagePagerAdapter(FragmentManager fm) {
            super(fm);
            DataUsageFragment messagesFragment = new DataUsageFragment();
            Bundle messagesArgs = new Bundle();
            messagesArgs.putInt("KEY_MODE", 0);
            messagesFragment.setArguments(messagesArgs);
            fragments.add(messagesFragment);
            DataUsageFragment sizeFragment = new DataUsageFragment();
            Bundle sizeArgs = new Bundle();
            sizeArgs.putInt("KEY_MODE", 1);
            sizeFragment.setArguments(sizeArgs);
            fragments.add(sizeFragment);
        }

        @Override
        public int getCount() {
            // Adding a tab needs a new title and a new fragment at the same index, or getItem runs
            // past the list.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance instead of a new one, so the mode arguments set in the
            // constructor are used.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the fragment manager can hand back an existing fragment without
            // calling getItem; storing what it returns keeps refresh aimed at the visible
            // instance.
            Object item = super.instantiateItem(container, position);
            fragments.set(position, (DataUsageFragment) item);
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString ss = new SpannableString(titles[position]);
            // The span covers the whole title, from 0 to its length.
            ss.setSpan(new SubpixelSpan(), 0, ss.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return ss;
        }

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            // Inflated against the parent for layout params but not attached, so the strip can add
            // the view itself.
            View view = LayoutInflater.from(DataUsageActivity.this).inflate(R.layout.tab_layout_text, parent, false);
            ((TextView) view.findViewById(R.id.tab_title)).setText(titles[position]);
            return view;
        }

        /**
         * Selection changes need no styling here, so both tab callbacks are left empty.
         */
        @Override
        public void tabSelected(View tab) {
        }

        @Override
        public void tabUnselected(View tab) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.storage_usage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.storage_refresh:
            // The pager index matches the fragments list, so the page on screen is the one
            // refreshed.
            int index = viewPager.getCurrentItem();
            adapter.fragments.get(index).refresh();
            break;
        default:
            break;
        }
        // Super is called even after a refresh, so the base activity still sees every menu item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.data_usage_title);
    }
}

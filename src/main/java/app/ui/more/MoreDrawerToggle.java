/*
 * Drawer toggle that switches the action bar between the drawer and the visible tab page. Opening
 * hides the current page's options menu and shows the More title. Closing restores that menu and
 * takes the title from the page. Both paths rebuild the options menu and record in
 * leftDrawerFragment.tabVisible whether the tab or the drawer is showing.
 */
package app.ui.more;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.callmama.rcs.R;

import app.core.GroupChatEventListener;

import unique.packagename.tabs.TabsFragmentActivity;

public class MoreDrawerToggle extends ActionBarDrawerToggle {
    public final TabsFragmentActivity tabsActivity;

    public MoreDrawerToggle(
            TabsFragmentActivity activity,
            Activity delegate,
            DrawerLayout derrawerLayout,
            int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        // The delegate activity drives the toggle itself. The tabs activity is kept separately for
        // its pager, action bar and drawer fragment.
        super(delegate, derrawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.tabsActivity = activity;
    }

    // drawer opened
    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        final int idx = tabsActivity.viewPager.getCurrentItem();
        final Fragment cf = tabsActivity.pagerAdapter.getPageFragment(idx);
        // this sets more button instead of searchini
        cf.setHasOptionsMenu(false);
        tabsActivity.getSupportActionBar().setTitle(R.string.more_menu);
        tabsActivity.supportInvalidateOptionsMenu();
        tabsActivity.leftDrawerFragment.tabVisible = false;
    }

    // drawer closed
    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        final int idx = tabsActivity.viewPager.getCurrentItem();
        final Fragment cf = tabsActivity.pagerAdapter.getPageFragment(idx);
        // Every page fragment must implement GroupChatEventListener, or this cast throws when the
        // drawer closes.
        final String title = ((GroupChatEventListener) cf).getTitle(drawerView.getContext());
        cf.setHasOptionsMenu(true);
        tabsActivity.getSupportActionBar().setTitle(title);
        tabsActivity.supportInvalidateOptionsMenu();
        tabsActivity.leftDrawerFragment.tabVisible = true;
    }
}

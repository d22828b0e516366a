package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callmama.rcs.R;

/**
 * A screen that shows one fragment, the one {@link #getFragment()} makes, in {@code content_frame}.
 * The layout comes from {@link #setUpLayout()} (by default {@code base_frame}: a toolbar over the
 * frame). Subclasses that need values for the fragment set them before calling
 * {@code super.onCreate}. The toolbar title is the fragment's, when it has one.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    /** The fragment in content_frame. */
    public Fragment contentFragment;

    public abstract Fragment getFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpLayout();
        // After a re-creation the fragment manager has put the fragment back already.
        FragmentManager fragmentManager = getSupportFragmentManager();
        contentFragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (contentFragment == null) {
            contentFragment = getFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, contentFragment).commit();
        }
    }

    /**
     * Sets the content view, which must hold a {@code content_frame}.
     */
    public void setUpLayout() {
        setContentView(R.layout.base_frame);
    }

    /**
     * Records a fragment the subclass put into content_frame itself, and takes over its title.
     */
    public void setContentFragment(Fragment fragment) {
        contentFragment = fragment;
        setupActionBar();
    }

    @Override
    public String getScreenTitle() {
        if (contentFragment instanceof GroupChatEventListener) {
            String title = ((GroupChatEventListener) contentFragment).getTitle(this);
            if (title != null) {
                return title;
            }
        }
        return super.getScreenTitle();
    }
}

/*
 * Preference activity that sends content views, menus, titles and lifecycle events through a
 * lazily created AppCompatDelegate, so AppCompat action bar support works on a framework
 * PreferenceActivity. On creation it copies the account's settings store into the default shared
 * preferences, which the preference screens then read. On resume and pause it reports foreground
 * state to the application under its simple class name.
 */
package app.settings.preference;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

public class SettingsActivity2 extends PreferenceActivity {

    /**
     * Created on the first getDelegate call and reused after that. Read it through getDelegate,
     * since the field may still be null.
     */
    public AppCompatDelegate mDelegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }


    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory is installed before super.onCreate so that AppCompat can inflate its
        // widgets for the views created during creation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        // After this, the account is cast to AppSettings, so an account of any other type fails
        // here with ClassCastException.
        super.onCreate(savedInstanceState);
        ((AppSettings)VippieApplication.getAccount()).store.saveTo(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reported after super.onPause, while onResume reports true before super.onResume, so the
        // application sees the activity as foreground between these two calls.
        VippieApplication.setForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        AppCompatDelegate delegate = getDelegate();
        delegate.onPostResume();
        ActionBar actionBar = delegate.getSupportActionBar();
        // The action bar may be null, so it is checked before use.
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(true);
        }
    }


    @Override
    public void onResume() {
        VippieApplication.setForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }


    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }


    /**
     * Passing null creates the delegate without an AppCompat callback. The method is final so that
     * every override here keeps using the same delegate.
     */
    public final AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}

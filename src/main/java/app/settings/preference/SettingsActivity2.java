package app.settings.preference;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import c.a.k.l_2;
import c.a.k.m_2;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

/**
 * Preference activity that sends its content view, menu and lifecycle calls through a delegate.
 */
public class SettingsActivity2 extends PreferenceActivity {

    public l_2 mDelegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().c();
    }


    @Override
    public void invalidateOptionsMenu() {
        getDelegate().e();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().f(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate, and the store is written to the default
        // preferences after it.
        getDelegate().d();
        getDelegate().g(savedInstanceState);
        super.onCreate(savedInstanceState);
        ((AppSettings)VippieApplication.getAccount()).store.saveTo(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().h();
    }

    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.setForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((m_2) getDelegate()).w();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        m_2 delegate = (m_2) getDelegate();
        delegate.B();
        c.a.k.a actionBar = delegate.g;
        // The field g may be null, so it is checked before use.
        if (actionBar != null) {
            actionBar.t(true);
        }
    }


    @Override
    public void onResume() {
        // The foreground flag is set before super.onResume and cleared after super.onPause.
        VippieApplication.setForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().i();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().n(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().k(layoutResID);
    }


    @Override
    public void setContentView(View view) {
        getDelegate().l(view);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().m(view, params);
    }


    /**
     * The delegate is created on first use, so calls made before onCreate get one as well.
     */
    public final l_2 getDelegate() {
        if (mDelegate == null) {
            mDelegate = new m_2(this, getWindow(), null);
        }
        return mDelegate;
    }
}

package app.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.callmama.rcs.R;

import app.account.AccountAuthenticator;

import unique.packagename.VippieApplication;

/**
 * Base of the app's AppCompat screens. Besides what every screen shares (foreground reporting,
 * closing on application exit, see {@link ActivityUtils}) it sets up the toolbar: after onCreate a
 * Toolbar with id {@code toolbar} in the layout becomes the action bar unless the screen set one
 * itself, gets the title from {@link #getScreenTitle()} and, when {@link #isBackEnabled()}, the Up
 * arrow, which acts as Back.
 * <p>
 * A screen that {@link #requiresRegisteredUser()} is closed when no account exists, and the app is
 * started anew from its launcher screen.
 */
public class BaseActivity extends AppCompatActivity {

    public BroadcastReceiver finishReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishReceiver = ActivityUtils.registerFinishReceiver(this);
        if (requiresRegisteredUser() && AccountAuthenticator.getAccount(this) == null) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launch);
            }
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() == null) {
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        setupActionBar();
    }

    @Override
    public void onResume() {
        // Reported before super.onResume and cleared after super.onPause, so that between two
        // screens the application stays in the foreground.
        VippieApplication.setForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.setForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isBackEnabled()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the title and the Up arrow to the action bar, if the screen has one.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        String title = getScreenTitle();
        if (title != null) {
            actionBar.setTitle(title);
        }
        actionBar.setDisplayHomeAsUpEnabled(isBackEnabled());
    }

    /**
     * The toolbar title; by default the activity's label.
     */
    public String getScreenTitle() {
        CharSequence title = getTitle();
        return title == null ? null : title.toString();
    }

    /**
     * The title a conversation header shows; by default the screen title.
     */
    public String getConversationTitle() {
        return getScreenTitle();
    }

    public void setToolbarSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Lays the toolbar flat, for screens whose tabs continue it.
     */
    public void setToolbarElevation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0f);
        }
    }

    /**
     * Whether the toolbar shows the Up arrow; a first screen of a flow says no.
     */
    public boolean isBackEnabled() {
        return true;
    }

    /**
     * Whether the screen may only be shown to a registered user; screens that need one say so.
     */
    public boolean requiresRegisteredUser() {
        return false;
    }

    /**
     * The application's label.
     */
    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}

package app.ui.profile.listener;

/**
 * Told when the own profile (avatar, name, status) has changed, so a screen showing it can refresh.
 * May be called off the UI thread.
 */
public interface ProfileChangeListener {
    void onProfileChanged();
}

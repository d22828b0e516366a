/*
 * Keeps the account's settings store in step with shared preferences over the fragment's life.
 * onCreate writes the store into the default preferences before the screen is built. onStop reads
 * the screen's preferences back into the store and persists it.
 */
package app.settings.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import unique.packagename.VippieApplication;

public class SettingsFragment extends PreferenceFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    ((AppSettings)VippieApplication.getAccount()).store.saveTo(PreferenceManager.getDefaultSharedPreferences(getActivity()));
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStop() {
    final SettingsStore store = ((AppSettings)VippieApplication.getAccount()).store;
    store.loadFrom(getPreferenceScreen().getSharedPreferences());
    store.saveToDefaultPrefs();
    super.onStop();
  }
}

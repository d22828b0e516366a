package app.settings.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AppSettings against the default SharedPreferences: what a setter writes is in the preferences,
 * and what is put into the preferences is what the getters read. A plain Application keeps the
 * app's own start-up out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void settersWriteToSharedPreferences() {
        AppSettings settings = new AppSettings(app);
        settings.setUserName("alice");
        settings.setPassword("secret");
        settings.setCountryCode("44");
        settings.setContactsSync(true);

        assertEquals("alice", prefs.getString("settings_key_user_name", null));
        assertEquals("secret", prefs.getString("settings_key_password", null));
        assertEquals("44", prefs.getString("settings_key_country_code", null));
        assertTrue(prefs.getBoolean("settings_key_contacts_sync_enable", false));

        assertEquals("alice", settings.getLogin());
        assertEquals("alice", settings.getUserName());
        assertEquals("secret", settings.getStoredCredential());
        assertTrue(settings.isContactsSyncEnabled());
        // A new instance loads what the first one wrote.
        assertEquals("alice", new AppSettings(app).getUsername());
    }

    @Test
    public void gettersReadSharedPreferences() {
        prefs.edit()
                .putString("settings_key_display_name", "Bob")
                .putString("settings_key_sip_server", "sip.example")
                .putString("settings_key_sip_port", "5070")
                .putBoolean("settings_read_receipts_enabled", false)
                .commit();

        AppSettings settings = new AppSettings(app);
        assertEquals("Bob", settings.getDisplayName());
        assertEquals("sip.example", settings.getSipServer());
        assertEquals("sip.example", settings.getProxy());
        assertEquals(5070, settings.getPort());
        assertFalse(settings.isReadReceiptsEnabled());

        // Changes made to the preferences afterwards are seen after a reload.
        prefs.edit().putString("settings_key_display_name", "Carol").commit();
        assertEquals("Bob", settings.getDisplayName());
        settings.reload();
        assertEquals("Carol", settings.getDisplayName());
    }

    @Test
    public void defaultsApplyWhenNothingIsStored() {
        AppSettings settings = new AppSettings(app);
        assertEquals("", settings.getUsername());
        assertEquals(5060, settings.getPort());
        assertTrue(settings.isReadReceiptsEnabled());
        assertFalse(settings.isAutoRegisterPossible());
    }

    @Test
    public void clearDefaultsAndLoadDropUnsavedChanges() {
        AppSettings settings = new AppSettings(app);
        settings.setUserName("dave");
        SettingsStore store = settings.getStore();
        store.entries.get("settings_key_user_name").value = "unsaved";
        store.entries.get("settings_key_display_name").value = "unsaved";

        store.clear();
        store.applyDefaults();
        store.load(prefs);

        assertEquals("dave", settings.getUsername());
        assertEquals("", settings.getDisplayName());
    }
}

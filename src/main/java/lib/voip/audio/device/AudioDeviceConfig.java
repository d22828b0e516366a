/*
 * Keeps per-device audio settings keyed by lowercased model and Android release, filled by a
 * static initializer. findCurrent tries the exact release first, then the model's "any" entry,
 * then a shared default, and caches the answer in current. DeviceSettings carries sample rate,
 * audio mode, hack bits, openSlMode and mic gain. getAudioMode returns 0 or 2 when set and
 * otherwise resolves a mode by reflection on AudioManager constants, with a device-type fallback.
 * NoiseSettings holds one static noise profile.
 */
package lib.voip.audio.device;

import android.media.AudioManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;

import app.callutil.AppInfo;

import app.util.StrUtil;
import lib.voip.log.AppLog;

/**
 * All members are static and mutable; the static initializer runs once on first use of the class,
 * so configs is populated before findCurrent can read it.
 */
public class AudioDeviceConfig {
    /**
     * Shared fallback that findCurrent returns for devices with no entry, so changing it changes
     * the settings of every such device.
     */
    public static final DeviceSettings DEFAULT = new DeviceSettings();
    /**
     * Maps DeviceKey to settings; register overwrites on a duplicate key, so the last entry for a
     * key wins.
     */
    public static HashMap<DeviceKey, DeviceSettings> configs = new HashMap();
    /**
     * Single global noise profile; constructor order is suppression level, dereverb level,
     * dereverb decay.
     */
    public static NoiseSettings noiseSuppression = new NoiseSettings(40, 0.8f, 0.6f);
    /**
     * Null until the first findCurrent call fills it; later registrations do not change a cached
     * value.
     */
    public static DeviceSettings current;

    static {
        // The one-argument key uses platform "any", the entry findCurrent falls back to when no
        // exact release matches.
        DeviceKey key1 = new DeviceKey("gt-i9000");
        DeviceSettings deviceSettings1 = new DeviceSettings();
        // addHack ORs bits into hacks: 3 sets the 1 and 2 bits, giving 3 on an ordinary device and
        // 7 when hacks starts at 4.
        deviceSettings1.addHack(3);
        deviceSettings1.openSlMode = (0);
        register(key1, deviceSettings1);
        DeviceKey key2 = new DeviceKey("gt-i9000", "2.2");
        DeviceSettings deviceSettings2 = new DeviceSettings();
        deviceSettings2.addHack(2);
        deviceSettings2.openSlMode =(0);
        deviceSettings2.audioMode = 0;
        register(key2, deviceSettings2);
        DeviceKey key3 = new DeviceKey("gt-i9000", "2.2.1");
        DeviceSettings deviceSettings3 = new DeviceSettings();
        deviceSettings3.addHack(3);
        deviceSettings3.openSlMode = (0);
        deviceSettings3.audioMode = 2;
        deviceSettings3.micGain = 0.8f;
        register(key3, deviceSettings3);
        DeviceKey key4 = new DeviceKey("gt-i9000", "2.3.3");
        DeviceSettings deviceSettings4 = new DeviceSettings();
        deviceSettings4.addHack(1);
        deviceSettings4.openSlMode = (0);
        deviceSettings4.audioMode = (2);
        deviceSettings4.micGain = (0.2f);
        register(key4, deviceSettings4);
        DeviceKey key = new DeviceKey("gt-i9000", "2.3.4");
        // deviceSettings1 now points to a fresh object, so the settings already stored under key1
        // keep their values.
        deviceSettings1 = new DeviceSettings();
        deviceSettings1.addHack(3);
        deviceSettings1.openSlMode = (0);
        deviceSettings1.audioMode = (2);
        deviceSettings1.micGain = (0.8f);

        register(key, deviceSettings1);

        DeviceKey entryKey = new DeviceKey("gt-i9000", "2.3.6");
        DeviceSettings entrySettings = new DeviceSettings();
        // On a fresh object, removeHack(1) and then addHack(2) gives 2, or 6 when hacks starts at
        // 4; bit 1 is unset by default, so clearing it changes nothing here.
        entrySettings.removeHack(1);
        entrySettings.addHack(2);
        entrySettings.openSlMode = (0);
        entrySettings.audioMode = (0);
        entrySettings.micGain = (0.8f);
        // From here entries are chained: StrUtil.registerNext receives the current key, its
        // settings and the next model name, and its returned key becomes entryKey for the
        // following block.
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "shv-e110");

        // Each block starts with a new DeviceSettings, so setting fields never touches an earlier
        // block's object.
        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "shv-e160");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-i9001");

        entrySettings = new DeviceSettings();
        entrySettings.addHack(1);
        entrySettings.audioMode = (0);
        // A chain ends with a direct register call under the key the last registerNext returned.
        register(entryKey, entrySettings);

        // A new chain starts from an explicit key rather than a returned one.
        entryKey = new DeviceKey("gt-i9001", "2.3.3");
        entrySettings = new DeviceSettings();
        entrySettings.addHack(1);
        entrySettings.openSlMode = (0);
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-i9003");

        entrySettings = new DeviceSettings();
        entrySettings.addHack(1);
        register(entryKey, entrySettings);

        entryKey = new DeviceKey("gt-i9070");
        entrySettings = new DeviceSettings();
        // Fields a block leaves unset keep the DeviceSettings defaults, here audioMode -1,
        // openSlMode 1 and micGain 1.
        entrySettings.sampleRate = (16000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "shv-e110s");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        register(entryKey, entrySettings);

        entryKey = new DeviceKey("gt-i9100", "2.3.3");
        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (2);
        register(entryKey, entrySettings);

        entryKey = new DeviceKey("gt-i9100", "4.0.3");
        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entrySettings.micGain = (2.0f);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-s5300");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (2);
        entrySettings.sampleRate = (44100);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-s5360");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (2);
        entrySettings.sampleRate = (44100);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-s5361");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-s5362");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-s5363");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (2);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-s6102");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (2);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-p1000");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-p1010");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "nexus s");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "nexus s 4g");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "desire");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        register(entryKey, entrySettings);

        entryKey = new DeviceKey("desire hd", "2.3.3");
        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entrySettings.micGain = (0.40f);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "mb525");

        entrySettings = new DeviceSettings();
        // removeHack(2) on a new object leaves hacks at 0 or 4, since neither default has bit 2
        // set.
        entrySettings.removeHack(2);
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "mb860");

        entrySettings = new DeviceSettings();
        entrySettings.removeHack(2);
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "me860");

        entrySettings = new DeviceSettings();
        entrySettings.removeHack(2);
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "lt26i");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-i5800");

        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (2);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "m18a");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "sch-i510");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "sch-i520");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "adr6400l");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "thunderbolt");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-p7510");

        entrySettings = new DeviceSettings();
        entrySettings.openSlMode = (0);
        register(entryKey, entrySettings);

        entryKey = new DeviceKey("htc one x", "4.0.4");
        entrySettings = new DeviceSettings();
        entrySettings.audioMode = (0);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "huawei y300-0100");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "huawei g510-0200");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "combo");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "lg-e610");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "gt-i9100");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "st26i");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "mt500");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "n818");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        entryKey = StrUtil.registerNext(entryKey, entrySettings, "swipe sonic");

        entrySettings = new DeviceSettings();
        entrySettings.sampleRate = (32000);
        // The last chain closes here; register stays public, so entries can still be added later,
        // but findCurrent ignores them once current is cached.
        register(entryKey, entrySettings);
    }

    /**
     * Logs when the key already exists but still replaces the value, so a duplicate changes the
     * settings a device receives.
     */
    public static void register(DeviceKey key, DeviceSettings deviceSettings) {
        if (configs.containsKey(key)) {
            String message = "PJSIPAudioDevices duplicate configuration detected for " + key;
            AppLog.Logger.error(message);
        }
        configs.put(key, deviceSettings);
    }

    /**
     * Example: a model "GT-I9000" on release "2.3.3" is looked up as gt-i9000 / 2.3.3, the key
     * registered with audioMode 2 and micGain 0.2f. On a release with no entry of its own, the
     * same model gets the "any" block built with addHack(3) and openSlMode 0.
     */
    public static DeviceSettings findCurrent() {
        // Only the first call computes; later calls return the cached object.
        if (current == null) {
            String model;
            final String release = Build.VERSION.RELEASE;

            // A null Build.MODEL becomes "", so the key's model is non-null and hashCode does not
            // fail.
            if (Build.MODEL == null) {
                model = "";
            } else {
                model = Build.MODEL;
            }
            // Locale.ROOT makes lowercasing independent of the user's locale, matching the
            // lowercase model names in the table.
            model = model.toLowerCase(java.util.Locale.ROOT);
            final DeviceKey key = new DeviceKey(model, release);
            String message = "AudioDeviceConfiguration Current device:" + key;
            AppLog.Logger.info(message);
            DeviceSettings deviceSettings = configs.get(key);
            if (deviceSettings == null) {
                // The fallback key uses the literal "any", the same platform the one-argument
                // DeviceKey constructor sets.
                DeviceKey key1 = new DeviceKey(model, "any");
                deviceSettings = configs.get(key1);
            }
            if (deviceSettings == null) {
                deviceSettings = DEFAULT;
            }
            // DEFAULT is cached as well, so an unknown device is not looked up again.
            current = deviceSettings;
        }

        return current;
    }

    /**
     * Plain mutable holder; toString prints the level as an integer and both dereverb values with
     * six decimals, e.g. "NoiseSuppression:40 DereverbLevel:0.800000 DereverbDecay:0.600000" in a
     * locale that uses a dot.
     */
    public static class NoiseSettings {
        public int suppressionLevel;
        public float dereverbLevel;
        public float dereverbDecay;

        public NoiseSettings(int suppressionLevel, float dereverbLevel, float dereverbDecay) {
            this.suppressionLevel = suppressionLevel;
            this.dereverbLevel = dereverbLevel;
            this.dereverbDecay = dereverbDecay;
        }

        public String toString() {
            return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f", this.suppressionLevel, this.dereverbLevel, this.dereverbDecay);
        }
    }

    /**
     * Map key for configs; comparison is case-sensitive, so models must be stored lowercase to
     * match findCurrent's lowercased lookup.
     */
    public static class DeviceKey {
        public String model; // lowercase
        public String platform; // p.e. 2.3.6

        public DeviceKey(String model) {
            this.model = model;
            this.platform = "any";
        }

        public DeviceKey(String model, String platform) {
            this.model = model;
            this.platform = platform;
        }

        @Override
        public boolean equals(Object other) {
            // Null and non-DeviceKey arguments return false, since instanceof is false for null.
            if (!(other instanceof DeviceKey)) {
                return false;
            }

            if (other == this) {
                return true;
            }

            DeviceKey otherKey = (DeviceKey) other;
            // Both strings must match, so gt-i9000 / 2.3.3 and gt-i9000 / any are distinct keys.
            return this.model.equals(otherKey.model)
                    && this.platform.equals(otherKey.platform);
        }

        @Override
        public int hashCode() {
            // Hashing by model alone keeps equal keys at equal hashes; all platforms of one model
            // share a bucket.
            return this.model.hashCode();
        }

        @Override
        public String toString() {
            return String.format("Model:%s Platform:%s", this.model, this.platform);
        }

    }

    /**
     * Per-device audio parameters; the field defaults apply to each new instance, and table blocks
     * override single fields.
     */
    public static class DeviceSettings {
        public int sampleRate = 16000;
        /**
         * -1 means no fixed mode, so getAudioMode resolves one at call time.
         */
        public int audioMode = -1;
        /**
         * Evaluated per instance at construction, so hacks starts at 4 on a special device and 0
         * otherwise, before any addHack or removeHack.
         */
        public int hacks = AppInfo.isSpecialDevice() ? 4 : 0;
        public int openSlMode = 1;
        public float micGain = 1f;

        /**
         * Get MODE_IN_CALL_NETWORK via reflection.
         */
        public static int getMpdModeInCallNetwork() {
            // For a static field, Field.getInt ignores its object argument; a missing field or an
            // access failure is logged and rethrown as a RuntimeException.
            try {
                Field f1 = AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK");
                return f1.getInt(AudioManager.class);
            } catch (Exception e) {
                AppLog.Logger.warning("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: " + e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Get MODE_IN_COMMUNICATION via reflection.
         *
         * @return Value of MODE_IN_COMMUNICATION field from Audio Manager
         */
        public static int getModeInCommunication() {
            try {
                Field f1 = AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION");
                return f1.getInt(AudioManager.class);
            } catch (Exception error) {
                AppLog.Logger.warning("PJSIPAudio MODE_IN_COMMUNICATION obtain error: " + error);
                throw new RuntimeException(error);
            }
        }

        /**
         * Tries MODE_IN_COMMUNICATION first and MODE_IN_CALL_NETWORK only if that fails; both
         * failures are caught and logged here, so the method still returns a mode.
         */
        public final int resolveAudioMode() {

            // Stays 0 when both reflection calls throw, because neither assignment completes.
            int id = 0;
            boolean modeResolved = false;
            try {
                id = getModeInCommunication();
                AppLog.Logger.info("PJSIPAudio MODE_IN_COMMUNICATION present");
                modeResolved = true;
            } catch (Exception e) {
                AppLog.Logger.warning("Error while obtaining MODE_IN_COMMUNICATION: " + e);
            }
            if (!modeResolved) {
                try {
                    id = getMpdModeInCallNetwork();
                    AppLog.Logger.info("PJSIPAudio MODE_IN_CALL_NETWORK present");
                    modeResolved = true;
                } catch (Exception e) {
                    AppLog.Logger.warning("Error while obtaining MODE_IN_CALL_NETWORK: " + e);
                }
            }
            // neither reflected mode exists: fall back on the device type
            if(!modeResolved) {
                if(!AppInfo.isSpecialDevice() ||
                        (openSlMode==2 || (AppInfo.sdkVersion >= 9 && openSlMode==1))) {
                    // With id still 0, this fallback yields 2 on a non-special device and 0 on a
                    // special one, in either branch.
                    id = !AppInfo.isSpecialDevice() ? 2 : id;
                } else {
                    id = 0;
                }
            }
            return id;
        }

        /**
         * OR sets the given bits and returns this for chaining; adding bits already set changes
         * nothing.
         */
        public DeviceSettings addHack(int hack) {
            hacks |= hack;
            return this;
        }

        /**
         * AND with the complement clears only the given bits; e.g. hacks 7 with removeHack(2)
         * becomes 5.
         */
        public DeviceSettings removeHack(int hack) {
            hacks &= ~hack;
            return this;
        }


        /**
         * The resolved mode is not cached, so each call with -1 or another unlisted value repeats
         * the reflection and its logging.
         */
        public int getAudioMode() {
            if (audioMode == -1) {
                return resolveAudioMode();
            }
            // only 0 and 2 are used as given, any other mode is resolved
            switch (audioMode) {
                case 0:
                    return 0;
                case 2:
                    return 2;
                default:
                    return resolveAudioMode();
            }
        }

        /**
         * Calls getAudioMode, so printing settings may run reflection; open_sl_supported shows
         * whether AppInfo.sdkVersion is at least 9.
         */
        public String toString() {
            return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f", this.getAudioMode(),
                    (AppInfo.sdkVersion >= 9), this.openSlMode, this.hacks, this.micGain);
        }

    }

}

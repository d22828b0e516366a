/*
 * Reads per-codec settings from a private preference file named after a key provider and writes
 * them into the shared Codec constants. It then returns every constant sorted by priority. The
 * codecs field holds nothing until loadCodecs runs, and the comparator orders by the mPriority
 * values that loadCodecs has just filled in.
 */
package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.profiles.PrefKeyProvider;

import unique.packagename.codec.Codec;

public class CodecPreferences {
    /**
     * Last list returned by loadCodecs; null until it runs.
     */
    public List<Codec> codecs;
    public PrefKeyProvider prefKeys;

    public CodecPreferences() {
        this.prefKeys = new PrefKeyProvider();
    }

    public final String getPrefsName(Context context) {
        StringBuilder sb = new StringBuilder("codec_pref_");
        // Each provider key gets its own preference file; for example, key "abc" gives
        // "codec_pref_abc".
        sb.append(this.prefKeys.getKey(context));
        return sb.toString();
    }

    public List<Codec> loadCodecs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        Map<String, ?> data = prefs.getAll();
        if (data != null && !data.isEmpty()) {
            for (Codec codec : Codec.values()) {
                if (prefs.contains(codec.name())) {
                    int priority = prefs.getInt(codec.name(), 0);
                    // The sign of the stored value carries the enabled flag: 4 means priority 4
                    // enabled, and -4 means priority 4 disabled. Codecs absent from the file keep
                    // their current fields.
                    if (priority >= 0) {
                        codec.mPriority = priority;
                        codec.mIsEnable = true;
                    } else {
                        codec.mPriority = Math.abs(priority);
                        codec.mIsEnable = false;
                    }
                }
            }
        }
        codecs = Arrays.asList(Codec.values());
        // Sorts in ascending priority; Collections.sort is stable, so ties keep declaration order.
        Collections.sort(codecs, new PriorityComparator());
        return codecs;
    }

    public static class PriorityComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            Codec defined = (Codec) first;
            Codec other = (Codec) second;
            return defined.mPriority - other.mPriority;
        }
    }
}

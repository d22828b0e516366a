package app.util;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Locale;

import lib.voip.audio.device.AudioDeviceConfig;

/**
 * Small shared helpers: string building and joining, the current time, the sync-adapter delete of a
 * raw contact, and the chained registration used by the audio device table.
 */
public final class StrUtil {

	private StrUtil() {
	}

	/** False for null and "". */
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/** A builder that starts with the given text. */
	public static StringBuilder newBuilder(String start) {
		return new StringBuilder(start);
	}

	/** Same as {@link #newBuilder(String)}. */
	public static StringBuilder startBuilder(String start) {
		return newBuilder(start);
	}

	/** A builder holding all parts, each written as String.valueOf would write it. */
	public static StringBuilder builderOf(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb;
	}

	/** The parts joined with no separator; null parts are written as "null", as '+' would. */
	public static String concat(Object... parts) {
		return builderOf(parts).toString();
	}

	public static String concat2(Object a, Object b) {
		return builderOf(a, b).toString();
	}

	public static String concat3(Object a, Object b, Object c) {
		return builderOf(a, b, c).toString();
	}

	public static String concatInt(String text, int value) {
		return newBuilder(text).append(value).toString();
	}

	/**
	 * Appends middle and suffix to the builder (which holds the prefix) and tells whether text
	 * contains the result, ignoring case; e.g. ("PL", "[", "]", "Poland [pl]") is true.
	 */
	public static boolean containsJoined(String middle, StringBuilder prefix, String suffix, String text) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(prefix.append(middle).append(suffix).toString().toLowerCase(Locale.ROOT));
	}

	/** Milliseconds since the epoch. */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Deletes one raw contact as the sync adapter, so the provider removes the row instead of
	 * only marking it deleted.
	 */
	public static ContentProviderOperation newRawContactOperation(Uri rawContactsUri, long rawContactId) {
		Uri uri = ContentUris.withAppendedId(rawContactsUri, rawContactId).buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation.newDelete(uri).build();
	}

	/**
	 * Registers settings under key and returns the key of the next model in the table, for all
	 * of that model's releases.
	 */
	public static AudioDeviceConfig.DeviceKey registerNext(AudioDeviceConfig.DeviceKey key,
			AudioDeviceConfig.DeviceSettings settings, String nextModel) {
		AudioDeviceConfig.register(key, settings);
		return new AudioDeviceConfig.DeviceKey(nextModel);
	}
}

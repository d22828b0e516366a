/*
 * Stand-in for the vendor's native library loader (com.jalvatra.jni): the real one loads the SIP stack's .so files.
 * The SIP stack stands in as Java code here (PJSIPWrapper in stubs/), so there is no library to load; the loader
 * only records, once per process, that loading was asked for.
 */
package com.jalvatra.jni;

import android.content.Context;
import android.util.Log;

public class NativeLibrariesLoader {

	private static boolean loaded;

	public static synchronized void loadLibraries(Context context) {
		if (!loaded) {
			loaded = true;
			Log.i("NativeLibrariesLoader", "native SIP stack stands in as Java code; nothing to load for "
					+ context.getPackageName());
		}
	}
}

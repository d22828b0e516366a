/*
 * Stand-in for Crashlytics' NDK kit (com.crashlytics.android.ndk, not served here): native crash reporting; there
 * is no native code to watch here, so it only names itself to Fabric.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

	@Override
	public String getIdentifier() {
		return "com.crashlytics.sdk.android:crashlytics-ndk";
	}
}

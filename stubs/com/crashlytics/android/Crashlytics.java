/*
 * Stand-in for Crashlytics (com.crashlytics.android, not served here): keeps the user identity that the app sets and
 * writes it to the log; no crash report is sent.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static String userIdentifier;
	private static String userName;

	@Override
	public String getIdentifier() {
		return "com.crashlytics.sdk.android:crashlytics";
	}

	public static void setUserIdentifier(String identifier) {
		userIdentifier = identifier;
		Log.i("Crashlytics", "user identifier: " + identifier);
	}

	public static void setUserName(String name) {
		userName = name;
		Log.i("Crashlytics", "user name: " + name);
	}
}

/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served here): keeps the trackers that the app
 * creates and its dispatch period; sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<>();
	private int localDispatchPeriod;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}

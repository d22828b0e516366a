/*
 * Stand-in for Google Analytics' tracker (play-services-analytics-impl is not served here): keeps its settings,
 * sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

	private final String trackingId;
	private boolean advertisingIdCollection;
	private boolean autoActivityTracking;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}
}

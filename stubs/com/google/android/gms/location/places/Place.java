/*
 * Stand-in for a place of the legacy Places API (see Places.java): the details the app reads.
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class Place {

	private final String id;
	private final CharSequence name;
	private final CharSequence address;
	private final LatLng latLng;
	private final Uri websiteUri;

	public Place(String id, CharSequence name, CharSequence address, LatLng latLng, Uri websiteUri) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.latLng = latLng;
		this.websiteUri = websiteUri;
	}

	public String getId() {
		return id;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence getAddress() {
		return address;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public Uri getWebsiteUri() {
		return websiteUri;
	}
}

/*
 * Stand-in for the result of a place lookup of the legacy Places API (see Places.java): its
 * status and the places found.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer implements Result {

	private final Status status;
	private final List<Place> places;

	public PlaceBuffer(Status status, List<Place> places) {
		this.status = status;
		this.places = places == null ? new ArrayList<Place>() : places;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public int getCount() {
		return places.size();
	}

	public Place get(int index) {
		return places.get(index);
	}

	public void release() {
		places.clear();
	}
}

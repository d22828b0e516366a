/*
 * Stand-in for the options of the legacy Places API (see Places.java): none are needed.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class PlacesOptions implements Api.ApiOptions.NotRequiredOptions {
}

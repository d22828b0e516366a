/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served here): Fabric.with keeps the kits the app starts; nothing
 * is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

	private static Fabric singleton;

	private final Context context;
	private final List<Kit> kits;

	private Fabric(Context context, List<Kit> kits) {
		this.context = context;
		this.kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context,
					Collections.unmodifiableList(Arrays.asList(kits)));
		}
		return singleton;
	}
}

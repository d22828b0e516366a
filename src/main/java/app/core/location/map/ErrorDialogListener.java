package app.core.location.map;

import android.content.DialogInterface;

import unique.packagename.features.geolocation.MapActivity;

/**
 * The Play services error dialog of the map screen: once it is dismissed the map can't be shown,
 * so the screen closes.
 */
public class ErrorDialogListener implements DialogInterface.OnCancelListener {

	public final MapActivity activity;

	public ErrorDialogListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}

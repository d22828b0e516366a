/*
 * Click handler for a back button that closes the screen by finishing its context. The context
 * must be an Activity, or the cast throws ClassCastException.
 */
package app.chatoptions;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import unique.packagename.widget.TitleBar;

/**
 * Backbutton click listener
 */
public class BackClickListener implements View.OnClickListener {
	public final TitleBar titleBar;
    public final Context context;

	public BackClickListener(TitleBar t, Context c) {
		this.titleBar = t;
        this.context = c;
	}

	@Override
	public void onClick(View arg0) {
		Activity activity = (Activity) context;
        activity.finish();
	}
}

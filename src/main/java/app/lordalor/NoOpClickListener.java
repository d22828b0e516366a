/*
 * Click listener whose onClick does nothing; it only holds the activity passed to its constructor.
 */
package app.lordalor;

import android.view.View;

import unique.packagename.features.lordalor.LordaLorActivity;

public class NoOpClickListener implements View.OnClickListener {
    public final LordaLorActivity activity;

    public NoOpClickListener(LordaLorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}

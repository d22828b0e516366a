package app.lordalor;

import android.view.View;

import unique.packagename.features.lordalor.LordaLorActivity;

/**
 * Position 3 makes LordaLorHelper.share pass the plain invite text to ShareDispatcher.
 */
public class InviteChannelClickListener implements View.OnClickListener {
    public final LordaLorActivity activity;

    public InviteChannelClickListener(LordaLorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.inviter.share(this.activity, 3, null);
    }
}

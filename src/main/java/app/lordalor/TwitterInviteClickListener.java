package app.lordalor;

import android.view.View;

import unique.packagename.features.lordalor.LordaLorActivity;

/**
 * Position 4 makes LordaLorHelper.share ask before posting the plain invite text.
 */
public class TwitterInviteClickListener implements View.OnClickListener {
    public final LordaLorActivity activity;

    public TwitterInviteClickListener(LordaLorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.inviter.share(this.activity, 4, null);
    }
}

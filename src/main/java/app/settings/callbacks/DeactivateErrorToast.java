/*
 * Shows a long toast with the deactivation error text over the activity of the
 * DeactivateResponseHandler, which posts it to that activity's handler.
 */
package app.settings.callbacks;

import android.widget.Toast;

import com.callmama.rcs.R;

public class DeactivateErrorToast implements Runnable {
    public final DeactivateResponseHandler owner;
    public DeactivateErrorToast(final DeactivateResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run(){
        Toast.makeText(owner.activity, owner.activity.getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
    }
}

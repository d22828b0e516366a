/*
 * Failure callback for a Play services task that does nothing, so a failed task leaves the
 * fragment unchanged.
 */
package registration.ui;

import com.google.android.gms.tasks.OnFailureListener;

import unique.packagename.registration.number.RegistrationFragment;

public class IgnoreFailureListener implements OnFailureListener {

    public IgnoreFailureListener(RegistrationFragment f) {
        super();
    }

    @Override
    public void onFailure(Exception e) {

    }
}

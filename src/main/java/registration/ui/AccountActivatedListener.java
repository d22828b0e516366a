package registration.ui;

import com.google.android.gms.tasks.OnSuccessListener;

import unique.packagename.registration.number.RegistrationFragment;

/**
 * The fragment argument is not kept, and success is ignored.
 */
public class AccountActivatedListener implements OnSuccessListener {

    public AccountActivatedListener(RegistrationFragment f) {
        super();
    }

    @Override
    public void onSuccess(Object o) {
    }
}

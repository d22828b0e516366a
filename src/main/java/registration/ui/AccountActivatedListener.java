package registration.ui;

import com.google.android.gms.tasks.OnSuccessListener;

import unique.packagename.registration.number.RegistrationFragment;

/**
 * The SMS Retriever has started: the verification SMS it hands over is taken by an SmsCodeReceiver,
 * which the fragment keeps until it pauses.
 */
public class AccountActivatedListener implements OnSuccessListener {

    public final RegistrationFragment fragment;

    public AccountActivatedListener(RegistrationFragment f) {
        super();
        this.fragment = f;
    }

    @Override
    public void onSuccess(Object o) {
        if (fragment.getActivity() == null || fragment.smsReceiver != null) {
            return;
        }
        fragment.smsReceiver = new SmsCodeReceiver(fragment);
        fragment.smsReceiver.register(fragment.getActivity());
    }
}

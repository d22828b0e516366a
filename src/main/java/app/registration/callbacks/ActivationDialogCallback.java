package app.registration.callbacks;

import android.content.DialogInterface;

import unique.packagename.registration.id.RegistrationFragment;

/**
 * Either outcome of the activation dialog, action or dismissal, finishes the hosting activity. The
 * action arguments are ignored.
 */
public class ActivationDialogCallback implements app.registration.country.DialogCallback {

    /**
     * registration fragment
     */
    public final RegistrationFragment fragment;

    /**
     * user id
     */
    public final String firstValue;

    /**
     * password
     */
    public final String secondValue;

    /**
     * linking fragment
     * @param registrationFragment registration fragment
     * @param userId user id
     * @param password password
     */
    public ActivationDialogCallback(RegistrationFragment registrationFragment, String userId, String password) {
        this.fragment = registrationFragment;
        this.firstValue = userId;
        this.secondValue = password;
    }

    /**
     * notifies an action on the shown dialog
     * @param dialog dialog reference
     * @param wObjs action arguments
     */
    @Override
    public void onDialogAction(DialogInterface dialog, Object... wObjs) {
        // The activity is finished first, then the dialog is dismissed.
        fragment.finishActivity();
        dialog.dismiss();
    }

    /**
     * notifies user dismissed the dialog
     * @param wDialog dialog reference
     */
    @Override
    public void onDialogDismissed(DialogInterface wDialog) { //NOSONAR
        // Dismissing the dialog ends the activity just as the action does.
        fragment.finishActivity();
    }
}

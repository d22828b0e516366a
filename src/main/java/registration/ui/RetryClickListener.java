/*
 * Reopens the create-number dialog for the number captured at construction. SendCodeClickListener
 * installs a new instance on each valid send, so the latest number is the one used.
 */
package registration.ui;

import android.view.View;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class RetryClickListener implements View.OnClickListener {

    public final RegistrationFragment f;
    public final RegistrationNumber number;

    public RetryClickListener(RegistrationFragment f, RegistrationNumber number) {
        this.f = f;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        f.showCreateNumberDialog(number);
    }
}

/*
 * Shows a long toast saying the account action failed and closes at once; addAccount starts it
 * when an account of the app's type already exists.
 */
package app.account;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import com.callmama.rcs.R;

public class AccountFailedActivity extends AccountAuthenticatorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toast.makeText(this, getString(R.string.account_sth_failed), Toast.LENGTH_LONG).show();
        finish();
    }
}

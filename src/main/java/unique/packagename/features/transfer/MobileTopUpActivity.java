/*
 * Hosts the mobile top-up flow as a series of TopUpFragments that take turns in one placeholder,
 * starting with NumberFragment. The public fields hold shared state for code outside this class:
 * the available amounts, the selected option, text values, the last JSON response and a progress
 * dialog. onCreate must set fragmentManager before showFragment is called. Pausing while finishing
 * dismisses any open progress dialog.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callmama.rcs.R;

import java.util.ArrayList;

import app.core.BaseActivity;
import topup.ui.AmountProduct;
import topup.ui.NumberFragment;
import topup.ui.TopUpFragment;

import org.json.JSONObject;

public class MobileTopUpActivity extends BaseActivity {

    public FragmentManager fragmentManager;

    public TopUpFragment fragment;

    /**
     * Stores the fragment as the current step, then replaces whatever occupies the placeholder, so
     * only one step is shown at a time.
     */
    public void showFragment(final TopUpFragment fragment) {
        this.fragment = fragment;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.transfer_fragment_placeholder, fragment, null);
        transaction.commit();
    }

    public ArrayList<AmountProduct> items;
    public String text;
    /**
     * Starts as an empty string rather than null.
     */
    public String value = "";

    public ProgressDialog progressDialog;
    public JSONObject response = null;

    public AmountProduct selectedOption = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);

        fragmentManager = getSupportFragmentManager();

        showFragment(new NumberFragment());
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.account_mobile_top_up);
    }

    @Override
    public void onPause() {
        // A plain pause, such as another screen covering this one, leaves the dialog showing. It
        // is dismissed only when the activity is finishing.
        if (isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }
}

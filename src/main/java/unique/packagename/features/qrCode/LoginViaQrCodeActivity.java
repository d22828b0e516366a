/*
 * Hosts the QR-code login screen by handing the base fragment activity a new QrLoginFragment each
 * time it asks for one.
 */
package unique.packagename.features.qrCode;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;
import app.core.features.qrcode.QrLoginFragment;

public class LoginViaQrCodeActivity extends BaseFragmentActivity {

    @Override
    public Fragment getFragment() {
        return new QrLoginFragment();
    }
}

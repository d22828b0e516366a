/*
 * Hosts DialerFragment and handles the answer to permission request 777, made for a call-through
 * call. When every requested permission is granted, it calls the number saved under
 * callthru_number in the preferences file of that name. If any permission is denied, it shows a
 * toast instead. A cancelled request has empty results and does nothing.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.BaseFragmentActivity;
import n.a.dialer.ui.DialerFragment;

public class DialerFragmentActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Fragment getFragment() {
        return new DialerFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // phone permission request for a call-through call
            case 777:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // One denial is enough to refuse the call: results [GRANTED, DENIED] leave
                    // granted false.
                    boolean granted = true;
                    for (int re : grantResults) {
                        if (re != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                    if (granted) {
                        SharedPreferences prefs = getSharedPreferences("callthru_number", MODE_PRIVATE);
                        // An empty string comes back when no number was saved.
                        String number = prefs.getString("callthru_number", "");
                        // The saved number is percent-decoded first, since fromParts encodes the
                        // number part again when it builds the tel URI.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number), null));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The call goes straight to the system handler: the Telecom package on
                        // versions above KitKat, the phone app on KitKat and below.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            callIntent.setPackage("com.android.server.telecom");
                        } else {
                            callIntent.setPackage("com.android.phone");
                        }
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(this, "Required Phone permission to make this call", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        // Super runs for every request code, 777 included, so other permission handlers still get
        // the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

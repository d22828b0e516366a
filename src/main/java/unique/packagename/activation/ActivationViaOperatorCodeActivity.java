/*
 * Lets the user enter an activation code from the operator. Pressing one of three keyboard actions
 * in the code field passes the activity to ActivityUtils.handleImeAction. Tapping the help view
 * opens a dialog whose hint text has the app name filled in.
 */
package unique.packagename.activation;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import app.core.ActivityUtils;

public class ActivationViaOperatorCodeActivity extends ActivityUtils {

    public static void submitActivation(ActivationViaOperatorCodeActivity activity) {
        ActivityUtils.handleImeAction(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation);
        final TextView codeField = (TextView) findViewById(R.id.activation_code);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any other action id returns false, so the keyboard handles it as usual. The
                // three listed ids are consumed by returning true.
                if (actionId != 4 && actionId != 6 && actionId != 2) {
                    return false;
                }
                ActivationViaOperatorCodeActivity.submitActivation(ActivationViaOperatorCodeActivity.this);
                String code = codeField.getText().toString();
                code.isEmpty();
                return true;
            }
        });
        findViewById(R.id.activation_help_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appName = ActivationViaOperatorCodeActivity.this.getString(org.webrtc.R.string.app_name);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivationViaOperatorCodeActivity.this, R.style.DialogTheme);
                // The hint resource has two placeholders, both filled with the app name, and is
                // parsed as HTML so markup in it shows as styled text.
                builder.setMessage(Html.fromHtml(String.format(ActivationViaOperatorCodeActivity.this.getString(R.string.activation_hint_operation_code), new Object[]{appName, appName})));
                builder.show().getWindow().setLayout(-1, -2);
            }
        });
    }
}

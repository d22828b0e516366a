package unique.packagename.features;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;

/**
 * Opened when the SIP server refuses the account (403 Forbidden): tells the user and closes with
 * the dialog.
 */
public class DialogReceiver extends AppCompatActivity {

	public AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.calls_forbidden_title)
				.setMessage(R.string.calls_forbidden_message)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						finish();
					}
				})
				.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
		super.onDestroy();
	}
}

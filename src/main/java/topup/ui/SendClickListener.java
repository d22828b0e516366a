/*
 * Starts a balance transfer for a TransferActivity when clicked. With a contact number set, it
 * shows a wait dialog, parses the amount field as an integer, stores it on the activity and runs
 * BalanceTransferRunnable on a new thread. With no contact number the click does nothing.
 */
package topup.ui;

import android.app.ProgressDialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.callmama.rcs.R;

import unique.packagename.features.transfer.TransferActivity;

public class SendClickListener implements OnClickListener {

    public final TransferActivity activity;

    public SendClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.contactNumber != null) {

                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setTitle(R.string.please_wait);
                activity.progressDialog.show();

                // Empty or non-integer text makes parseInt throw here; the dialog is then
                // dismissed and nothing is sent.
                int amountAsInt;
                try {
                    amountAsInt = Integer.parseInt(activity.amountEditText
                            .getText().toString());
                } catch (NumberFormatException e) {
                    activity.progressDialog.dismiss();
                    return;
                }

                // Rebuilt from the parsed int, so input "007" is stored and sent as "7".
                activity.amount = String.valueOf(amountAsInt);

                BalanceTransferRunnable runnable = new BalanceTransferRunnable(activity, String.valueOf(amountAsInt));
                Thread thread = new Thread(runnable);
                thread.start();

        }
    }
}

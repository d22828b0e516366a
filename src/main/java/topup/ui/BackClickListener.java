/*
 * Opens the contact picker for a TransferActivity when the attached view is clicked, through the
 * activity's static startContactPicker helper.
 */
package topup.ui;

import android.view.View;
import android.view.View.OnClickListener;

import unique.packagename.features.transfer.TransferActivity;

public class BackClickListener implements OnClickListener {

    public final TransferActivity activity;

    public BackClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TransferActivity.startContactPicker(activity);
    }
}

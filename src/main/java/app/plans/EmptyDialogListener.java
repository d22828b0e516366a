/*
 * Button listener for message dialogs that does nothing, so pressing OK only closes the dialog.
 */
package app.plans;

import android.content.DialogInterface;

public class EmptyDialogListener implements DialogInterface.OnClickListener
{

	public EmptyDialogListener(PlanInfoFragment planInfoFragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

	}

}

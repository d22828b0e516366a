/*
 * Fetches the plan list, sending only the "getPlans" action as a parameter, while a progress
 * dialog is shown. Cancelling the dialog cancels the task. The dialog is dismissed before the
 * shared success/failure routing hands the result to the listener.
 */
package app.plans.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.callmama.rcs.R;

public class GetPlansTask extends PlanAsyncTask
{

	public Activity activity;

	public ProgressDialog progressDialog;
	public GetPlansTask(PlanResultListener listener, Activity activity)
	{
		super(listener);

		this.activity = activity;

	}

	@Override
	public String getAction() {
		return "getPlans";
	}

	@Override
    public void onPostExecute(String s){
        // Skipped when the dialog is no longer showing, for example after a cancel, or when the
        // activity is finishing.
        if(progressDialog != null && progressDialog.isShowing() && ! activity.isFinishing()){
            progressDialog.dismiss();
        }
        super.onPostExecute(s);
    }

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
				// listener callback fires.
				GetPlansTask.this.cancel(true);
			}
		});
		progressDialog.setMessage(activity.getString(R.string.profile_progress_message));
		progressDialog.show();

	}
}

/*
 * Buys a plan by sending the "buyPlan" action with the plan id, while a please-wait dialog is
 * shown. Results are split by shape: a body made only of digits goes to handleFailure as an error
 * code, anything else goes to handleSuccess.
 */
package app.plans.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;
import util.StringUtils;

public class BuyPlanTask extends GetPlanTask{

    public Context context;

    public ProgressDialog progressDialog;

    public BuyPlanTask(PlanResultListener listener, int planId, Context context) {
        super(listener, planId);
        this.context = context;
    }

    @Override
    public void onPostExecute(String s) {
        progressDialog.dismiss();
        if(StringUtils.isEmpty(s)){
            // An empty body is mapped to "999", so it is reported as a failure like any other
            // numeric code.
            s = "999";
        }
        AppLog.Logger.info("xxxA Buy result is =" + s);
        if(listener != null){
            // A purely numeric response is an error code
            if(!s.matches("\\d+")){
                listener.handleSuccess(s);
            }else{
                listener.handleFailure(s);
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // onPostExecute dismisses this dialog without a null check; AsyncTask runs onPreExecute
        // first.
        progressDialog = ProgressDialog.show(context,null,context.getString(R.string.please_wait));
    }

    @Override
    public String getAction() {
        return "buyPlan";
    }

}

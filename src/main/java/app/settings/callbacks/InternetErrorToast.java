/*
 * Shows a fixed long toast about a connection problem, using the context of the activity that owns
 * the given AccessListTask.
 */
package app.settings.callbacks;

import android.widget.Toast;

import unique.packagename.settings.CallthroughActivity;

public class InternetErrorToast implements Runnable {
    public final CallthroughActivity.AccessListTask owner;
    public InternetErrorToast(final CallthroughActivity.AccessListTask accessListTask){
        owner = accessListTask;

    }
    @Override
    public void run() {
        Toast.makeText(owner.activity.context, "Problem with internet connection", Toast.LENGTH_LONG).show();
    }
}

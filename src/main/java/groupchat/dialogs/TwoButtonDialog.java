package groupchat.dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

/**
 * The question asked before leaving a group: the first button keeps the user in the group, the
 * second one leaves. Both report to the given callbacks.
 */
public final class TwoButtonDialog {

    private TwoButtonDialog() {
    }

    public static AlertDialog.Builder builder(final Activity activity, final DialogCallbacks callbacks) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.gc_leave_title)
                .setMessage(R.string.gc_leave_question)
                .setNegativeButton(R.string.button_cancel, new FirstButtonListener(callbacks))
                .setPositiveButton(R.string.gc_leave, new SecondButtonListener(callbacks));
    }
}

package app.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import unique.packagename.VippieApplication;

/**
 * Base of the plain (non-AppCompat) screens, and the helpers every screen shares: the screen
 * reports itself in the foreground while resumed and closes when the application exits.
 */
public class ActivityUtils extends Activity {

    /**
     * Sent by VippieApplication.exitApplication; every open screen finishes on it.
     */
    public static final String ACTION_FINISH = "unique.packagename.FINISH";

    public BroadcastReceiver finishReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishReceiver = registerFinishReceiver(this);
    }

    @Override
    public void onResume() {
        // Reported before super.onResume and cleared after super.onPause, so that between two
        // screens the application stays in the foreground.
        VippieApplication.setForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.setForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    /**
     * Registers a receiver that finishes the activity on {@link #ACTION_FINISH}. The caller
     * unregisters it in onDestroy.
     */
    public static BroadcastReceiver registerFinishReceiver(final Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.finish();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_FINISH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Ends the input after an editor action (Done, Go, Send): hides the keyboard and takes the
     * focus from the field.
     */
    public static void handleImeAction(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        hideKeyboard(activity);
        if (focused != null) {
            focused.clearFocus();
        }
    }
}

package app.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a text to whichever app the user picks to share it with (the system's share chooser).
 * One instance is kept in instance and reused.
 */
public class ShareDispatcher {

    public static ShareDispatcher instance;

    public void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}

/*
 * Shows a status text prefixed with ~ and makes its view visible; the sender and the fragment
 * argument are not used.
 */
package messages.info;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.listeners.TextUpdateListener;

public class StatusTextListener implements TextUpdateListener {
    public final TextView textView;

    public StatusTextListener(final GroupChatMessageInfoFragment fragment, final TextView view) {
        this.textView = view;
    }

    @Override
    public void update(final String from, final String message) {
        // An empty or null message leaves the view as it was, so an earlier status stays shown.
        if (!TextUtils.isEmpty(message)) {
            this.textView.setText("~ " + message);
            this.textView.setVisibility(View.VISIBLE);
        }
    }

}

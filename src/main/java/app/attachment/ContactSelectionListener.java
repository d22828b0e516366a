package app.attachment;

import android.content.Context;
import android.widget.MediaController;

/**
 * Play, pause and seek controls over a video page of the attachment pager.
 */
public class ContactSelectionListener extends MediaController {

    public ContactSelectionListener(Context context) {
        super(context);
    }

    /**
     * Shows the controls until the user hides them or the page changes.
     */
    public void showControls() {
        show(0);
    }
}

/*
 * Forwards a click to the renderer's listener, passing this listener's event data. The listener is
 * read at click time rather than at construction, and when it is null the click does nothing.
 */
package app.chat.attachment;

import android.view.View;

import unique.packagename.events.data.EventData;

public class JumpToTimestampClickListener implements View.OnClickListener {
    public final EntryItem renderer;
    public final EventData eventData;

    public JumpToTimestampClickListener(final EntryItem renderer, final EventData eventData){
        this.renderer = renderer;
        this.eventData = eventData;
    }

    @Override
    public void onClick(View v) {
        EntryItem.Listener l = renderer.listener;
        if(l != null) {
            l.onTimestamp(eventData);
        }
    }
}

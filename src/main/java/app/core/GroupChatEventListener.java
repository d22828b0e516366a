package app.core;

import android.content.Context;

/**
 * A page of a tabbed screen (contacts, message threads, pickers...). The screen asks the current
 * page for the title to show.
 */
public interface GroupChatEventListener {

    /**
     * The page's title; null when the page has none of its own.
     */
    String getTitle(Context context);
}

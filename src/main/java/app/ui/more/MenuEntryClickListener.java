/*
 * Click handler for one More menu row. It starts its entry with the host activity only when the
 * entry has no fragment, and otherwise ignores the click.
 */
package app.ui.more;

import android.view.View;

import app.menu.MenuItem2;

public class MenuEntryClickListener implements View.OnClickListener {
    final public MoreFragment fragment;
    final public MenuItem2 entry;

    public MenuEntryClickListener(MoreFragment fragment, MenuItem2 entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        if (entry.getFragment() == null) {
            entry.start(fragment.getActivity());
        }
    }
}

/*
 * Runs the fragment's search when the editor action id is 3, Android's IME_ACTION_SEARCH, and
 * consumes only that action.
 */
package app.search;

import android.view.KeyEvent;
import android.widget.TextView;

public class SearchEditorActionListener
  implements TextView.OnEditorActionListener
{
  public final SearchContactFragment fragment;

  public SearchEditorActionListener(SearchContactFragment fragment)
  {
    this.fragment = fragment;
  }

  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    if (actionId == 3) {
      SearchContactFragment.performSearch(this.fragment);
      return true;
    }

    return false;
  }
}

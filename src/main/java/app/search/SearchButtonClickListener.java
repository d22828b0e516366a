/*
 * A click handler that runs the fragment's search on its current text, holding only the fragment
 * it was built with.
 */
package app.search;

import android.view.View;

public class SearchButtonClickListener
  implements View.OnClickListener
{
  public final SearchContactFragment fragment;

  public SearchButtonClickListener(SearchContactFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(View v)
  {
    SearchContactFragment.performSearch(this.fragment);
  }
}

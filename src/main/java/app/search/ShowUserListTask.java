/*
 * A task posted to the fragment's handler that puts a result list into the adapter and shows the
 * list view. The adapter takes this list object itself, so a later clear in performSearch empties
 * what the adapter shows.
 */
package app.search;

import android.view.View;

import java.util.ArrayList;

import lib.voip.log.AppLog;

import unique.packagename.features.search.FoundUser;

public class ShowUserListTask
  implements Runnable
{
  public final SearchContactFragment fragment;
  public final ArrayList foundUsers;

  public ShowUserListTask(SearchContactFragment fragment, ArrayList<FoundUser> foundUsers)
  {
    this.fragment = fragment;
    this.foundUsers = foundUsers;
  }

  public void run()
  {
    AppLog.logger.debug("SearchContactFragment showUserList() found list size: " + this.foundUsers.size());
    // An empty result hides the list instead of showing an empty one.
    if (this.foundUsers.size() < 1) {
      this.fragment.resultsList.setVisibility(View.GONE);
      return;
    }

    this.fragment.resultsList.setVisibility(View.VISIBLE);
    // The list view is made visible before the adapter gets the new list.
    this.fragment.resultsAdapter.users = this.foundUsers;
    this.fragment.resultsAdapter.notifyDataSetChanged();
  }
}

/*
 * Callbacks that a search reports to, called from the request and controller threads rather than
 * the main thread: one per kind of found list, plus an error and a view refresh.
 */
package app.search;

import java.util.ArrayList;

import unique.packagename.features.search.FoundUser;

public abstract interface SearchResultListener {
  public abstract void onViewUpdate();
  public abstract void onSearchError();
  public abstract void onVippieIdFound(ArrayList<FoundUser> users);
  public abstract void onNumberFound(ArrayList<FoundUser> users);
  public abstract void onAllUsersFound(ArrayList<FoundUser> users);
  public abstract void onEmailFound(ArrayList<FoundUser> users);
}

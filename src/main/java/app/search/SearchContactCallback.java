/*
 * Receives search results from the request and controller threads rather than the main thread.
 * Every list, whatever its search type, is passed to SearchContactFragment.showResults, which
 * posts the display work to the fragment's handler. A search error is only logged, and a view
 * update request becomes a posted list refresh.
 */
package app.search;

import java.util.ArrayList;

import lib.voip.log.AppLog;

import unique.packagename.features.search.FoundUser;

public class SearchContactCallback implements SearchResultListener {

	public final SearchContactFragment fragment;

	public SearchContactCallback(SearchContactFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onEmailFound(ArrayList<FoundUser> users) {
		AppLog.logger.debug("SearchContactFragment onEmail()");
		SearchContactFragment.showResults(fragment, users);
	}

	@Override
	public void onSearchError() {
		AppLog.logger.debug("SearchContactFragment onError()");

	}

	@Override
	public void onAllUsersFound(ArrayList<FoundUser> users) {
		AppLog.logger.debug("SearchContactFragment onAllQueryUsersFound()");
		SearchContactFragment.showResults(fragment, users);

	}

	@Override
	public void onVippieIdFound(ArrayList<FoundUser> users) {
		AppLog.logger.debug("SearchContactFragment onVippieId()");
		SearchContactFragment.showResults(fragment, users);
	}

	@Override
	public void onViewUpdate() {
		AppLog.logger.debug("SearchContactFragment onUpdateView()");
		// Posted to the fragment's handler because this is called from the controller's looper
		// thread, while notifyDataSetChanged must run on the thread that owns the list views.
		fragment.handler.post(new Runnable() {
			@Override
			public void run() {
				fragment.resultsAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void onNumberFound(ArrayList<FoundUser> users) {
		AppLog.logger.debug("SearchContactFragment onNumber()");
		SearchContactFragment.showResults(fragment, users);
	}

}

/*
 * A screen where the user types a query and sees matching users. onCreateView builds the search
 * box, button and result list and creates a SearchController, and both the button and the
 * keyboard's search action call performSearch. Results come back through SearchContactCallback,
 * which posts ShowUserListTask or list refreshes to handler, so views change on the thread that
 * created the fragment. The controller's looper thread runs from onCreateView until onDestroyView
 * quits it.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;

import java.util.ArrayList;

import app.core.BaseFragment;

import unique.packagename.features.search.FoundUser;

public class SearchContactFragment extends BaseFragment {
	public EditText searchBox;
	public ListView resultsList;
	public TextView searchButton;
	public SearchController searcher;
	public FoundUserAdapter resultsAdapter;
	/**
	 * Created along with the fragment, on the thread that built it. All result display is posted
	 * here.
	 */
	public Handler handler = new Handler();

	public static void performSearch(SearchContactFragment fragment) {
		String query = fragment.searchBox.getText().toString().toLowerCase();
		// A query shorter than three characters, such as "ab", only shows a toast and starts
		// nothing.
		if ((TextUtils.isEmpty(query)) || (query.length() < 3)) {
			Toast.makeText(fragment.getActivity(), R.string.add_min_char, Toast.LENGTH_LONG)
					.show();

			return;
		}
		fragment.searchBox.clearFocus();

		InputMethodManager imm = (InputMethodManager) fragment.getActivity()
				.getSystemService("input_method");

		imm.hideSoftInputFromWindow(fragment.searchBox.getWindowToken(), 0);

		// Old results are cleared at once so the list is empty while the new request runs. Null
		// means no results have been shown yet.
		if (fragment.resultsAdapter.users != null) {
			fragment.resultsAdapter.users.clear();
			fragment.resultsAdapter.notifyDataSetChanged();
		}
		fragment.searcher.startSearch(query);
	}

	@Override
	public String getTitle(Context apkContext) {
		return getString(R.string.add_contact_search_tab);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.search_contact_fragment,
				container, false);

		this.searchBox = ((EditText) layout
				.findViewById(R.id.add_contact_search_box));

		this.searchBox.setOnEditorActionListener(new SearchEditorActionListener(
				this));

		TextView textDescription = (TextView) layout
				.findViewById(R.id.search_text);

		String app = "Talk Hub";
		String dialog = getString(
				R.string.add_contact_search_description, app);

		textDescription.setText(dialog);

		// Mode 1 makes each row lead with the user name.
		this.resultsAdapter = new FoundUserAdapter(getActivity(), 1);

		this.resultsList = ((ListView) layout
				.findViewById(R.id.search_results_list));

		this.resultsList.setAdapter(this.resultsAdapter);

		this.resultsList
				.setOnItemClickListener(new SearchResultClickListener(this));

		this.searchButton = ((TextView) layout
				.findViewById(R.id.add_contact_search_button));

		this.searchButton
				.setOnClickListener(new SearchButtonClickListener(this));

		// Each view creation builds a new SearchController, which starts its own looper thread;
		// onDestroyView quits it.
		SearchContactCallback callback = new SearchContactCallback(this);

		this.searcher = new SearchController(callback);

		return layout;
	}

	@Override
	public void onDestroyView() {
		// Quitting the looper stops the controller thread. Any avatar downloads still queued on
		// its handler are not handled.
		this.searcher.handler.getLooper().quit();
		super.onDestroyView();
	}

	public static void showResults(SearchContactFragment fragment,
			ArrayList<FoundUser> foundUsers) {
		// Can be called from worker threads, because the list is replaced only inside the posted
		// task.
		fragment.handler.post(new ShowUserListTask(fragment, foundUsers));
	}
}

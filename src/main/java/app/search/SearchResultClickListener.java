/*
 * Opens a details screen for a tapped search result. If the user's phone number matches a stored
 * contact with a positive id, that contact's screen opens. Otherwise the screen is built from the
 * found user itself. The lookup goes through StringUtils.contacts cast to ContactSource.
 */
package app.search;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jalvatra.contacts.Contact;

import util.StringUtils;

import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;

import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.features.search.FoundUser;

public class SearchResultClickListener
  implements AdapterView.OnItemClickListener
{
  public final SearchContactFragment fragment;

  public SearchResultClickListener(SearchContactFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
    // position indexes the adapter's current list, the one ShowUserListTask last assigned.
    FoundUser user = this.fragment.resultsAdapter.users.get(position);
    ContactRepository contacts = StringUtils.contacts;
    Contact m = ((ContactSource) contacts).findByNumber(user.phoneNumber, false);
    Intent intent = null;

    if ((m != null) && (m.id > 0L)) {
      intent = ContactInfoActivity.intentForContact(this.fragment.getActivity(), m);
    }
    else {
      intent = ContactInfoActivity.intentForFoundUser(this.fragment.getActivity(), user);
    }

    this.fragment.getActivity().startActivity(intent);
  }
}

/*
 * Collects every item checked across the forward picker's tabs into one set of ForwardTarget
 * objects and hands them to the activity's sendTargets. Contacts from the contact tab are looked
 * up by id and expanded into one target per unpaid phone, while each picked thread gives one
 * target with its own type.
 */
package app.chat;

import android.view.View;

import app.core.GroupChatEventListener;
import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;
import app.contacts.list.ContactListFragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.HashMap;

import util.StringUtils;

import unique.packagename.events.data.EventData;

public class ShareClickListener implements View.OnClickListener {

    public final ForwardPickerActivity picker;

    public ShareClickListener(ForwardPickerActivity picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        // Keyed by the uri user, so a target picked in more than one tab is sent once, and the first
        // one found keeps its type. HashMap gives the targets no defined order.
        HashMap<String, ForwardPickerActivity.ForwardTarget> selected = new HashMap<>();
        for (GroupChatEventListener pager : picker.pickers) {
            if (pager instanceof ContactListFragment) {
                ContactListFragment contactList = (ContactListFragment) pager;
                ArrayList<Contact> selectedContacts = new ArrayList<>();
                // Each selected id is resolved through StringUtils.contactSource, which must be a
                // ContactRepository for the cast to hold.
                for (long id : contactList.selectedIds) {
                    ContactSource source = StringUtils.contactSource;
                    selectedContacts.add(((ContactRepository) source).getContact(id));
                }
                for (final Contact contact : selectedContacts) {
                    for (Phone phone : contact.phones) {
                        // Phones flagged paid are skipped, so a contact with only paid phones adds
                        // no target; every other phone becomes a target of type 3.
                        if (!phone.paid) {
                            final SipFormattedUri uri = phone.toFormattedUri();
                            if (!selected.containsKey(uri.getUser())) {
                                selected.put(uri.getUser(), picker.new ForwardTarget(uri, 3));
                            }
                        }
                    }
                }
            } else if (pager instanceof MsgThreadsFragment) {
                // Threads come from the fragment's selectedEvents map, not from the list view's
                // checked rows that updateShareVisibility counts.
                for (final EventData thread : ((MsgThreadsFragment) pager).selectedEvents.values()) {
                    final SipFormattedUri uri = thread.getUri();
                    if (!selected.containsKey(uri.getUser())) {
                        selected.put(uri.getUser(), picker.new ForwardTarget(uri, thread.getType()));
                    }
                }
            }
        }
        picker.sendTargets(selected.values());
    }
}

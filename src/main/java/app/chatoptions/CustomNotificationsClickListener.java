/*
 * Click handler that opens the custom notifications screen. It passes the fragment's policy fetch
 * values and a display name as extras.
 */
package app.chatoptions;

import android.content.Intent;
import android.view.View;

import com.jalvatra.contacts.Contact;

import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class CustomNotificationsClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public CustomNotificationsClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(fragment.getActivity(), CustomNotificationsActivity.class);
        intent.putExtra("policy_fetch_values", fragment.getPolicyFetchValues());
        Contact contact = fragment.contact;
        // When no contact is linked to the chat, the chat's own name is used instead of the
        // contact's display name.
        intent.putExtra("EXTRA_NAME", contact == null ? fragment.chat.name : contact.displayName);
        fragment.getActivity().startActivity(intent);
    }
}

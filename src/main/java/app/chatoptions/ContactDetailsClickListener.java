/*
 * Click handler that opens the personal details screen for the contact shown in the chat options
 * fragment.
 */
package app.chatoptions;

import android.content.Intent;
import android.view.View;

import unique.packagename.contacts.PersonalDetailsActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class ContactDetailsClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public ContactDetailsClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        // Opens the contact's details. putLogin selects the profile by the fragment's
        // contactData.
        Intent intent = new Intent(fragment.getActivity(), PersonalDetailsActivity.class);
        PersonalDetailsActivity.putLogin(intent, fragment.contactData);
        // The screen is started from the fragment's activity, so the fragment must be attached
        // when clicked; otherwise getActivity returns null.
        fragment.getActivity().startActivity(intent);
    }
}

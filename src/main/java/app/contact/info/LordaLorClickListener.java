/*
 * Click handler for the invite section and button. It starts the activity from
 * LordaLorActivity.createIntent for the fragment's current contact.
 */
package app.contact.info;

import android.view.View;

import unique.packagename.features.lordalor.LordaLorActivity;

public class LordaLorClickListener implements View.OnClickListener {
    public final ContactInfoFragment fragment;

    public LordaLorClickListener(ContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(LordaLorActivity.createIntent(fragment.getContext(),fragment.contact));
    }
}

/*
 * Starts a video call to the fragment's SIP URI and contact, then finishes the hosting activity;
 * the button is offered only when sipUri.paid is false.
 */
package app.contactdetails;

import android.view.View;

import unique.packagename.calling.CallActivity;

public class VideoCallClickListener implements View.OnClickListener {
    public final ContactDetailsFragment fragment;

    public VideoCallClickListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        CallActivity.startCall(fragment.getActivity(), fragment.sipUri, fragment.contact, /*video call:*/true);
        fragment.getActivity().finish();
    }
}

package app.contactdetails;

import android.view.View;

import unique.packagename.calling.CallActivity;

public class AudioCallClickListener2 implements View.OnClickListener {
    public final ContactDetailsFragment fragment;

    public AudioCallClickListener2(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Starts an audio-only call, then finishes the host activity, which closes the dialog with
        // it.
        CallActivity.startCall(fragment.getActivity(), fragment.sipUri, fragment.contact, /*video call:*/false);
        fragment.getActivity().finish();
    }
}

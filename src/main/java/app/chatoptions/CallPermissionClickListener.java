package app.chatoptions;

import android.Manifest;
import android.view.View;

import c.t.x;

import unique.packagename.widget.PolicyOptionsChatFragment;

public class CallPermissionClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public CallPermissionClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        // The call starts only when x.J returns true for READ_PHONE_STATE. Otherwise x.Y gets the
        // same permissions with code 8.
        boolean ok = x.J(fragment.getActivity(), permissions);
        if (ok)
            fragment.makeCall();
        else
            x.Y(fragment.getActivity(), "We require Camera Permission.", 8, permissions);
    }
}

/*
 * Click handler that starts the chat options fragment's call only after the phone-state permission
 * is confirmed, using EasyPermissions both to check for it and to request it.
 */
package app.chatoptions;

import android.Manifest;
import android.view.View;

import pub.devrel.easypermissions.EasyPermissions;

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
        // The same array is used for the check and for the request, so a permission added here is
        // covered by both. The request result comes back through the activity's permission
        // callback.
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        // The call starts only when READ_PHONE_STATE is granted. Otherwise it is requested with
        // code 8.
        boolean ok = EasyPermissions.hasPermissions(fragment.getActivity(), permissions);
        if (ok)
            fragment.makeCall();
        else
            EasyPermissions.requestPermissions(fragment.getActivity(), "We require Camera Permission.", 8, permissions);
    }
}

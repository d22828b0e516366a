/*
 * Click handler that opens the multi-marker map screen for the current chat. It passes the chat
 * number and chat type under the contactnumber and chattype extras.
 */
package app.chatoptions;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MapClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public MapClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(fragment.getActivity(), MapActivityMultiMarkers.class);
        intent.putExtra("contactnumber", fragment.chatNumber);
        intent.putExtra("chattype", fragment.getChatType());
        fragment.getActivity().startActivity(intent);
    }
}

/*
 * Click handler that opens the starred messages screen for the current chat. It passes the chat
 * number and chat type as extras.
 */
package app.chatoptions;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public StarredMessagesClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(fragment.getActivity(), StarredMessagesActivity.class);
        // This screen takes the chat number under the key number, while the gallery and map
        // handlers use contactnumber.
        intent.putExtra("number", fragment.chatNumber);
        intent.putExtra("chattype", fragment.getChatType());
        fragment.getActivity().startActivity(intent);
    }
}

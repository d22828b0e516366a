/*
 * Click handler that opens the gallery screen for the current chat. It passes the chat number and
 * chat type as extras.
 */
package app.chatoptions;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class GalleryClickListener implements View.OnClickListener
{
    public final PolicyOptionsChatFragment fragment;

    public GalleryClickListener(PolicyOptionsChatFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(fragment.getActivity(), GalleryActivity.class);
        intent.putExtra("contactnumber", fragment.chatNumber);
        // The extra keys contactnumber and chattype must match what the gallery screen reads. The
        // map handler uses the same two keys.
        intent.putExtra("chattype", fragment.getChatType());
        fragment.getActivity().startActivity(intent);
    }
}

/*
 * Base dialog for contact details. It inflates details_dialog, binds the avatar, name, video and
 * actions views into public fields, and fills the actions row with one icon for each ActionItem
 * returned by the subclass's createActions. Subclasses read and fill the bound views after they
 * call super.onCreateView. onViewCreated runs after that, so createActions can rely on state that
 * the subclass set in onCreate.
 */
package app.contactdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.callmama.rcs.R;

import java.util.List;

import unique.packagename.util.imageloader.AppImageLoader;

abstract public class ContactDetailsDialogBase extends DialogFragment {

    public ImageView avatarView;
    public TextView nameView;
    public ImageView videoButton;
    public ImageView videoIndicator;
    public Animation videoAnimation;
    public RelativeLayout videoSection;
    public LinearLayout actionsLayout;
    /**
     * ContactDetailsFragment sets this to true before it starts a download thread, and
     * VideoDownloadDoneRunnable resets it; while it is true, play clicks stream from the server
     * instead of the local file.
     */
    public boolean videoDownloading = false;

    public AppImageLoader imageLoader;

    public ContactDetailsDialogBase() {
        imageLoader = AppImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_dialog, container, false);

        avatarView = (ImageView) view.findViewById(R.id.details_dialog_avatar);
        videoButton = (ImageView) view.findViewById(R.id.details_dialog_video);
        videoIndicator = (ImageView) view.findViewById(R.id.details_dialog_video_indicator);
        videoSection = (RelativeLayout) view.findViewById( R.id.details_dialog_video_section);
        nameView = (TextView) view.findViewById(R.id.details_dialog_name);
        actionsLayout = (LinearLayout) view.findViewById(R.id.details_dialog_actions);

        return view;
    }

    /**
     * Runs after onCreateView, so actionsLayout is already bound when the icons are added.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<ActionItem> actions = createActions();
        // One params object is shared by all icons, and a weight of 1.0 on each gives every icon
        // an equal share of the row's spare space.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f
        );

        for (ActionItem actionItem : actions) {
            // Icons are added in the order createActions returns them, so that list order is the
            // on-screen order.
            ImageView actionView = new ImageView(getActivity());
            actionView.setImageResource(actionItem.iconRes);

            View.OnClickListener clickListener = actionItem.clickListener;

            actionView.setOnClickListener(clickListener);
            actionView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            actionView.setLayoutParams(lparams);
            actionsLayout.addView(actionView);
        }
    }

    public class ActionItem {
        public int iconRes;
        public View.OnClickListener clickListener;
    }

    /**
     * Creates the actions shown as icon buttons in the dialog.
     *
     * @return the actions, each with an icon and a click listener
     */
    abstract public List<ActionItem> createActions();
}

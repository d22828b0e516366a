/*
 * A status strip showing registration text, account text and a presence icon. The constructor
 * inflates the layout into the bar itself, and onFinishInflate then caches the three child views
 * that the setters write to. setStatusIcon turns a registration state string id into a visible
 * presence image or hides the icon.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.profile.ProfileRepository;

public class StatusBar extends LinearLayout {
    public TextView registerStateView;
    public TextView accountStateView;
    public ImageView presenceIcon;

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root adds the inflated children directly to this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.dialer_status_bar, this);
    }

    @Override
    public void onFinishInflate() {
        // These fields stay null until this callback runs, so the setters below need it to have
        // run first.
        registerStateView = (TextView) findViewById(R.id.status_register);
        accountStateView = (TextView) findViewById(R.id.status_account);
        presenceIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
    }

    /**
     * The int overloads take string resource ids, and the String overloads set literal text.
     */
    public void setAccountStateText(int textStringId) {
        accountStateView.setText(textStringId);
    }

    public void setAccountStateText(String text) {
        accountStateView.setText(text);
    }

    public void setRegisterStateText(int textStringId) {
        registerStateView.setText(textStringId);
    }

    public void setRegisterStateText(String text) {
        registerStateView.setText(text);
    }

    /**
     * Takes the string resource id of the registration state, not a drawable. Registered shows the
     * current profile's presence, and trying or not registered show offline. Only the default
     * branch hides the icon; the others show it and swap the image.
     */
    public void setStatusIcon(int resource) {
        presenceIcon.setVisibility(View.VISIBLE);
        switch (resource) {
        case R.string.account_registered:
            // A registered account shows the current profile's presence status, mapped to a
            // drawable by ProfileRepository.
            int resId = ProfileRepository.presenceIcon(ProfileRepository.getCurrentProfile().getPresenceStatus());
            presenceIcon.setImageResource(resId);
            break;
        case R.string.account_trying_register:
            presenceIcon.setImageResource(R.drawable.presence_offline);
            break;
        case R.string.account_not_registered:
            presenceIcon.setImageResource(R.drawable.presence_offline);
            break;
        default:
            presenceIcon.setVisibility(View.INVISIBLE);
        }
    }
}

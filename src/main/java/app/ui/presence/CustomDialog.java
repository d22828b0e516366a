/*
 * Dialog shell with a title, a close button, a content container and an OK and Cancel row. Callers
 * fill the container through inflateContent and attach their own OK listener. The close and Cancel
 * buttons dismiss the dialog through DismissClickListener.
 */
package app.ui.presence;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;

public class CustomDialog extends Dialog {
    public AppCompatActivity activity;
    public ImageView closeButton;
    public TextView titleView;

    public LinearLayout container;

    public LinearLayout actionContainer;
    public TextView okButton;
    public TextView cancelButton;

    public CustomDialog(AppCompatActivity activity) {
        super(activity, R.style.PasswordDialogTheme);
        this.activity = activity;

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_dialog_container, null);
        super.setContentView(view);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height fitted to
        // the content.
        super.getWindow().setLayout(-1, -2);

        this.container = (LinearLayout) view.findViewById(R.id.dialog_container);

        this.closeButton = (ImageView) view.findViewById(R.id.message_notification_close_btn);
        this.closeButton.setOnClickListener(new DismissClickListener(this));
        this.titleView = (TextView) view.findViewById(R.id.dialog_title);

        this.actionContainer = (LinearLayout) view.findViewById(R.id.custom_dialog_action_container);
        this.okButton = (TextView) view.findViewById(R.id.custom_dialog_ok);
        this.cancelButton = (TextView) view.findViewById(R.id.custom_dialog_cancel);
        this.cancelButton.setOnClickListener(new DismissClickListener(this));
    }

    /**
     * Returns the dialog for chaining, typed as Dialog. It skips setting the text when the layout
     * has no title view.
     */
    public Dialog withTitle(int resId) {
        if (titleView != null) {
            this.titleView.setText(resId);
        }
        return this;
    }

    public void setActionsVisible(boolean visible) {
        if (visible) {
            actionContainer.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the row's space, unlike INVISIBLE.
            actionContainer.setVisibility(View.GONE);
        }
    }

    public View inflateContent(int resId) {
        LayoutInflater inflater = this.getLayoutInflater();
        // With attachToRoot set to true, the inflater returns the container, not the new child
        // view.
        return inflater.inflate(resId, this.container, true);
    }
}

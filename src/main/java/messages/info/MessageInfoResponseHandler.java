/*
 * Fills the delivered and read dates of MessageInfoFragment from a successful message info reply.
 */
package messages.info;

import android.content.Context;

import app.core.http.HttpActionTask;
import app.settings.callbacks.AppSettings;
import app.callutil.DateFormatter;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class MessageInfoResponseHandler extends HttpActionTask {

    public final MessageInfoFragment fragment;

    public MessageInfoResponseHandler(final MessageInfoFragment fragment, final Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onResponse(final HttpActionResponse response) {
        // Only OK replies reach the cast, and only while the fragment is added; for OK the data is
        // the MessageInfoResponse built by MessageInfoRequest.
        if (response.getStatus() == HttpActionResponse.Status.OK && this.fragment.isAdded()) {
            final MessageInfoFragment.MessageInfoResponse msg = (MessageInfoFragment.MessageInfoResponse) response.getData();
            // A null date leaves the view's text unchanged.
            if (msg.confirmedDate != null) {
                this.fragment.deliveredDateView.setText(
                        DateFormatter.format(this.fragment.getContext(), msg.confirmedDate));
            }
            if (msg.readDate != null) {
                // The read time is shown only when read receipts are enabled in the account
                // settings.
                if (((AppSettings) VippieApplication.getAccount()).isReadReceiptsEnabled()) {
                    this.fragment.readDateView.setText(
                            DateFormatter.format(this.fragment.getContext(), msg.readDate));
                }

            }
        }
    }

}

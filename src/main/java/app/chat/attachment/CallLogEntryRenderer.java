/*
 * Renders a call-log style row for a voicemail event and dials the voicemail when the row is
 * clicked. newView inflates the row and wires the holder's views. bindView fills the number line
 * with a title and the message length. onItemClick builds a SIP address from the event and starts
 * a call. Each step reads the holder back from the view tag, so all of them depend on the
 * CallLogViewHolder that newViewHolder creates.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callmama.rcs.R;
import com.jalvatra.sip.SipUri;

import java.text.SimpleDateFormat;

import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.entry.IEntryTypeProvider;

import app.chat.SpanBounds;
import app.store.Releasable;

public class CallLogEntryRenderer extends EntryItem {

    @Override
    public void bindView(View view, Context context, Cursor cursor, SpanBounds boundsCache, Releasable state) {
        super.bindView(view, context, cursor, boundsCache, state);

        CallLogViewHolder holder = (CallLogViewHolder) view.getTag();
        VoicemailEventData data = (VoicemailEventData) holder.data;
        // data1 is treated as a count of seconds and split into zero-padded fields: 3725 gives 1,
        // 2 and 5, shown as 01:02:05. Hours are not capped, so 100 hours prints as 100.
        int duration = data.getInt("data1");
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        holder.numberText.setText(context.getString(R.string.voicemail_notification_title)
                + String.format(" (%s:%s:%s)", (hours < 10 ? "0" : "") + hours, (minutes < 10 ? "0" : "") + minutes,
                (seconds < 10 ? "0" : "") + seconds));
        holder.statusIcon.setVisibility(View.GONE);

    }

    @Override
    public SimpleDateFormat createDateFormat() {
        // The pattern gives day, month and four-digit year joined by dots, in the default locale.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    @Override
    public EntryViewHolder newViewHolder(Releasable state) {
        return new CallLogViewHolder(state);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup container, Cursor cursor, IEntryTypeProvider.ViewMode mode, Releasable state) {
        View v = inflateLayout(inflater, cursor, R.layout.callslog_list_row, mode, state);
        CallLogViewHolder holder = (CallLogViewHolder) v.getTag();

        holder.nameView = v.findViewById(R.id.name);
        holder.statusIcon = v.findViewById(R.id.calllog_row_status);
        holder.dateView = v.findViewById(R.id.date);
        holder.numberText = v.findViewById(R.id.contact_number);

        View button = v.findViewById(R.id.callslog_list_button_details);
        // INVISIBLE keeps the details button's space in the row, while GONE removes the external
        // marker from the layout entirely.
        button.setVisibility(View.INVISIBLE);
        v.findViewById(R.id.callslog_list_row_external).setVisibility(View.GONE);
        v.setTag(holder);

        return v;
    }

    @Override
    public void onItemClick(View view, Activity context, Object imageLoader) {
        CallLogViewHolder holder = (CallLogViewHolder) view.getTag();
        VoicemailEventData data = (VoicemailEventData) holder.data;
        // The dialled user is the fixed prefix followed by data2 as a decimal integer, so data2 =
        // 7 gives "950msg7".
        CharSequence number = new StringBuilder().append("950msg").append(data.getInt("data2")).toString();

        SipUri sipUri = new SipUri(String.valueOf(number), null, context.getString(R.string.call_voicemail_displayname), null);

        CallActivity.startCall(context, sipUri.toFormattedUri(), holder.contact, false);
    }

    public static class CallLogViewHolder extends EntryViewHolder {
        public TextView numberText;
        public ImageView statusIcon;
        public CallLogViewHolder(Releasable n) {
            super(n);
        }
    }
}

package messages.info;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.callutil.DateFormatter;
import app.core.chat.group.GroupChatThreadStore;
import chat.http.action.GetMessageInfoRequest;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

/**
 * Message info of a group chat message: the members who read it and those it was delivered to, as
 * the group chat server reports them (/gch.ashx getMessageInfo, a JSON array of {"l": login,
 * "dn": name, "cf": delivered date, "rd": read date}).
 */
public class GroupChatMessageInfoFragment extends Fragment {

	/** What the server reports for one member. */
	public class MemberReceipt {
		public final String login;
		public final String name;
		public final Date deliveredDate;
		public final Date readDate;

		public MemberReceipt(JSONObject json) throws JSONException, ParseException {
			login = json.getString("l");
			String displayName = json.optString("dn");
			GroupChatMemberData member = findMember(login);
			name = member != null && !TextUtils.isEmpty(member.getDisplayName()) ? member.getDisplayName()
					: (TextUtils.isEmpty(displayName) ? login : displayName);
			deliveredDate = parse(json.optString("cf"));
			readDate = parse(json.optString("rd"));
		}

		public boolean isDelivered() {
			return deliveredDate != null;
		}

		public boolean isRead() {
			return readDate != null;
		}
	}

	public EventData event;
	/** The members of the group, but the user. */
	public final List<GroupChatMemberData> entries = new ArrayList<>();
	public View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.gc_message_info_data, container, false);
		event = getArguments() != null ? (EventData) getArguments().getParcelable("msg") : null;
		if (event != null) {
			GroupChatThreadData thread = GroupChatThreadStore.getInstance().getThread(getContext(), event.number);
			if (thread != null) {
				entries.addAll(thread.getMembers());
			}
			rootView.findViewById(R.id.messages_readby_cardview).setOnClickListener(new ReadLabelToggleListener(this, rootView));
			rootView.findViewById(R.id.messages_deliveredto_cardview).setOnClickListener(new DeliveredLabelToggleListener(this, rootView));
			if (!TextUtils.isEmpty(event.confirmationId)) {
				new GroupReadByHandler(this, getContext()).execute(new GetMessageInfoRequest(event.number, event.confirmationId));
			}
		}
		return rootView;
	}

	public GroupChatMemberData findMember(String login) {
		for (GroupChatMemberData member : entries) {
			if (login.equals(member.getMemberId())) {
				return member;
			}
		}
		return null;
	}

	/** Lists receipts in the rows of the card cardId; the card hides when there are none. */
	public void showEntries(List<MemberReceipt> receipts, int cardId, int rowsId) {
		View card = rootView.findViewById(cardId);
		LinearLayout rows = rootView.findViewById(rowsId);
		rows.removeAllViews();
		card.setVisibility(receipts.isEmpty() ? View.GONE : View.VISIBLE);
		for (MemberReceipt receipt : receipts) {
			TextView row = new TextView(getContext());
			Date date = receipt.isRead() ? receipt.readDate : receipt.deliveredDate;
			row.setText(receipt.name + "  " + DateFormatter.format(getContext(), date));
			row.setPadding(0, 8, 0, 8);
			rows.addView(row);
		}
	}

	public void setDeliveredLabelVisible(View root, boolean visible) {
		root.findViewById(R.id.message_info_gc_delivered_label).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setReadLabelVisible(View root, boolean visible) {
		root.findViewById(R.id.message_info_gc_read_label).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private static Date parse(String value) throws ParseException {
		return TextUtils.isEmpty(value) ? null : DateFormatter.parse(value.replaceFirst("T", " "));
	}
}

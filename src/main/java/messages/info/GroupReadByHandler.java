/*
 * Handles the read-receipt reply for a group chat message: a JSON array of per-member receipts is
 * turned into MemberReceipt objects and split into two lists shown in the fragment's read-by and
 * delivered-to cards.
 */
package messages.info;

import android.content.Context;
import android.util.Log;

import com.callmama.rcs.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.http.HttpActionTask;

import unique.packagename.http.HttpActionResponse;

public class GroupReadByHandler extends HttpActionTask {

    public final GroupChatMessageInfoFragment fragment;

    public GroupReadByHandler(final GroupChatMessageInfoFragment fragment, final Context context) {
        super(context);
        this.fragment = fragment;
    }

    /**
     * Handles HTTP response
     *
     * @param response http response to handle
     */
    @Override
    public void onResponse(final HttpActionResponse response) {
        // Replies that are not OK, or that arrive after the fragment is detached, are ignored so
        // no detached views are touched.
        if (response.getStatus() == HttpActionResponse.Status.OK && this.fragment.isAdded()) {
            try {
                final JSONArray array = (JSONArray) response.getData();
                final List<GroupChatMessageInfoFragment.MemberReceipt> receipts = new ArrayList<>();
                // A null array leaves receipts empty, so both cards are given empty lists.
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        receipts.add(this.fragment.new MemberReceipt(array.getJSONObject(i)));
                    }
                }
                // The cards are filled only when the fragment already has entries.
                if (!this.fragment.entries.isEmpty()) {
                    // A receipt that is both read and delivered goes only to read-by: for A read,
                    // B delivered but unread and C neither, read-by gets A, delivered-to gets B,
                    // and C is shown nowhere.
                    final ArrayList<GroupChatMessageInfoFragment.MemberReceipt> readBy = new ArrayList<>();
                    for (final GroupChatMessageInfoFragment.MemberReceipt receipt : receipts) {
                        if (receipt.isRead()) {
                            readBy.add(receipt);
                        }
                    }
                    this.fragment.showEntries(readBy, R.id.messages_readby_cardview,
                            R.id.messages_gc_readby_rows);
                    // delivered but not yet read
                    final ArrayList<GroupChatMessageInfoFragment.MemberReceipt> deliveredTo = new ArrayList<>();
                    for (final GroupChatMessageInfoFragment.MemberReceipt receipt : receipts) {
                        if (receipt.isDelivered() && !receipt.isRead()) {
                            deliveredTo.add(receipt);
                        }
                    }
                    this.fragment.showEntries(deliveredTo, R.id.messages_deliveredto_cardview,
                            R.id.messages_gc_deliveredto_rows);
                }
            } catch (final JSONException | ParseException e) {
                // Parsing finishes before any showEntries call, so one bad element leaves both
                // cards unchanged.
                Log.e("GcEventDetailsDataFragm", "Parse groupchat message info failed", e);
            }
        }
    }
}

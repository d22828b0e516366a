package unique.packagename.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The toolbar header of a group chat: the group's picture, its subject, and under it who is typing
 * or, when nobody is, the members' names.
 */
public class GroupChatActionBarView extends LinearLayout {

	public final ImageView avatarView;
	public final TextView titleView;
	public final TextView subtitleView;
	/** Members typing now, in the order they started. */
	public final Set<GroupChatMemberData> typingMembers = new LinkedHashSet<>();
	public GroupChatThreadData thread;

	public GroupChatActionBarView(Context context) {
		this(context, null);
	}

	public GroupChatActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
		avatarView = new ImageView(context);
		LayoutParams avatarParams = new LayoutParams(size, size);
		avatarParams.rightMargin = size / 4;
		addView(avatarView, avatarParams);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		subtitleView = new TextView(context);
		subtitleView.setSingleLine(true);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		texts.addView(titleView);
		texts.addView(subtitleView);
		addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the group's subject (or its number while the subject is unknown) and its members.
	 */
	public void update(String groupId, GroupChatThreadData thread) {
		this.thread = thread;
		titleView.setText(thread != null && !TextUtils.isEmpty(thread.name) ? thread.name : groupId);
		updateAvatar(groupId, thread);
		refreshTyping();
	}

	public void updateAvatar(String groupId, GroupChatThreadData thread) {
		String path = thread != null ? thread.getAvatarFilePath() : null;
		if (path != null && new File(path).exists()) {
			AppImageLoader.getInstance().displayImage(path, avatarView, AppImageLoader.noMemoryCacheOptions);
		} else {
			avatarView.setImageResource(R.drawable.gc_avatar_empty);
		}
	}

	/**
	 * "Ann is typing...", "Ann, Bob are typing...", or the member list when nobody types.
	 */
	public void refreshTyping() {
		if (!typingMembers.isEmpty()) {
			StringBuilder names = new StringBuilder();
			for (GroupChatMemberData member : typingMembers) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(member.getDisplayName());
			}
			subtitleView.setText(getResources().getQuantityString(R.plurals.gc_typing, typingMembers.size(), names));
			return;
		}
		StringBuilder members = new StringBuilder();
		if (thread != null && thread.membersMap != null) {
			for (GroupChatMemberData member : thread.getMembers()) {
				if (member.getStatus() == GroupChatMemberData.Status.LEFT
						|| member.getStatus() == GroupChatMemberData.Status.DELETED) {
					continue;
				}
				if (members.length() > 0) {
					members.append(", ");
				}
				members.append(member.getDisplayName());
			}
		}
		subtitleView.setText(members);
	}
}

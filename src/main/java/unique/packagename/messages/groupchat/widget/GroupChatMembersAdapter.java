package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callmama.rcs.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import groupchat.create.GroupChatMembersBaseAdapter;
import groupchat.create.MemberClickListener;
import groupchat.create.MemberListLoader;

import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The members of a group, one row each: picture, name and state. The rows are sorted off the main
 * thread by MemberListLoader, which hands the sorted list back through the handler as message 0.
 */
public class GroupChatMembersAdapter extends GroupChatMembersBaseAdapter {

	public enum TypeMode {
		CREATE_MODE, EDIT_MODE
	}

	public interface MemberListener {
		void onMemberClick(GroupChatMemberData member);

		void onMembersCountChanged(int count);
	}

	public final TypeMode mode;
	public MemberListener memberListener;
	/** The rows as shown, in the loader's order. */
	public List<GroupChatMemberData> shownMembers = new ArrayList<>();

	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				shownMembers = (List<GroupChatMemberData>) msg.obj;
				notifyDataSetChanged();
				if (memberListener != null) {
					memberListener.onMembersCountChanged(shownMembers.size());
				}
			}
		}
	};

	public GroupChatMembersAdapter(Activity activity, TypeMode mode) {
		super(activity);
		this.mode = mode;
	}

	/**
	 * Takes a copy of the members and sorts it on a worker thread.
	 */
	public void setMembers(Collection<GroupChatMemberData> members) {
		this.members = new ArrayList<>(members);
		new Thread(new MemberListLoader(this), "MemberListLoader").start();
	}

	@Override
	public int getItemCount() {
		return shownMembers.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_chat_member_row, parent, false);
		return new MemberHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		MemberHolder holder = (MemberHolder) viewHolder;
		GroupChatMemberData member = shownMembers.get(position);
		holder.nameView.setText(member.getDisplayName());
		holder.numberView.setText(member.getMemberId());
		GroupChatMemberData.Status status = member.getStatus();
		if (status == GroupChatMemberData.Status.WAITING) {
			holder.stateView.setText(R.string.gc_member_waiting);
		} else if (member.isActive()) {
			holder.stateView.setText(R.string.gc_member_admin);
		} else {
			holder.stateView.setText("");
		}
		String photo = member.contact != null ? member.contact.photoUri : null;
		AppImageLoader.getInstance().displayPhotoOrGroup(photo, holder.avatarView, member.getDisplayName(), false);
		holder.itemView.setOnClickListener(mode == TypeMode.CREATE_MODE ? null : new MemberClickListener(this, member));
	}

	public static class MemberHolder extends RecyclerView.ViewHolder {
		public final ImageView avatarView;
		public final TextView nameView;
		public final TextView numberView;
		public final TextView stateView;

		public MemberHolder(View itemView) {
			super(itemView);
			avatarView = (ImageView) itemView.findViewById(R.id.contact_avatar_image);
			nameView = (TextView) itemView.findViewById(R.id.name);
			numberView = (TextView) itemView.findViewById(R.id.contact_number);
			stateView = (TextView) itemView.findViewById(R.id.state);
		}
	}
}

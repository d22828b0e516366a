/*
 * Holds a group chat thread: the base thread row plus a map of members keyed by login, with owner,
 * subject, a millisecond time, an auto-entry flag and an extra number stored in the inherited data
 * map under th_data1, th_data2, th_data3, th_data4 and th_data6. Server JSON enters through
 * parseFromJson and the member update methods, which add, refresh or drop members, while cursor
 * rows enter through loadExtras, which reads member columns placed after the thread columns.
 * syncWithProvider first writes the thread through the base class, which sets id, and then
 * reconciles member rows against that id. fetchThreads requests group and conference data and
 * hands the parsed threads to a ThreadCallback.
 */
package unique.packagename.events.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


import util.StringUtils;

import events.dispatch.bus.EventDispatcher;

import app.core.events.ThreadColumns;
import app.core.chat.group.GroupChatThreadStore;
import app.core.chat.group.ThreadNotificationEvent;
import app.core.chat.group.MutedThreadStore;
import chat.http.action.GetConferenceStatusAction;
import chat.http.action.GetGroupRequest;
import app.core.http.HttpActionTask;
import app.settings.callbacks.AppSettings;
import app.callutil.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.StorageUtils;

public class GroupChatThreadData extends ThreadData {

	/**
	 * Rebuilds instances through the Parcel constructor, which reads the base fields first and
	 * then the member entries.
	 */
	public static final Parcelable.Creator<GroupChatThreadData> CREATOR = new Parcelable.Creator<GroupChatThreadData>() {
		@Override
		public GroupChatThreadData createFromParcel(Parcel source) {
			return new GroupChatThreadData(source);
		}

		@Override
		public GroupChatThreadData[] newArray(int size) {
			return new GroupChatThreadData[size];
		}
	};

	/**
	 * Members keyed by login: the "l" value for parseFromJson, the "login" or "guest" value for
	 * updateMemberFromJson, and getMemberId for cursor rows. It can stay null when built from a
	 * cursor without member columns, in which case syncWithProvider skips members.
	 */
	public ConcurrentHashMap<String, GroupChatMemberData> membersMap;

	/**
	 * Starts with an empty member map so later lookups and puts need no null check.
	 */
	public GroupChatThreadData(String number) {
		this.number = number;
		if (membersMap == null) {
			membersMap = new ConcurrentHashMap<>();
		}
	}

	/**
	 * parseFromJson creates the member map here, since it is still null at this point.
	 */
	public GroupChatThreadData(String number, JSONObject jsonObject)
			throws JSONException {
		this.number = number;
		parseFromJson(jsonObject);
	}

	/**
	 * Builds a new group thread of type 4 that is not yet marked sync-finished. The modify date is
	 * the server "sdt" value when present, otherwise the event timestamp formatted with the local
	 * pattern.
	 */
	public GroupChatThreadData(String number, JSONObject jsonObject, EventData e)
			throws JSONException {
		this.number = number;
		parseFromJson(jsonObject);
		this.type = 4;
		this.isSyncFinished = false;
		String lastModifyDateCandidate = jsonObject.optString("sdt");
		if (TextUtils.isEmpty(lastModifyDateCandidate)) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(String.valueOf(e.timestamp)));
			lastModifyDateCandidate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
		}
		this.lastModifyDate = lastModifyDateCandidate;
	}

	/**
	 * The base constructor calls loadExtras, which dispatches to this class's override and fills
	 * the member map; because membersMap has no field initializer, the map assigned during that
	 * call is kept.
	 */
	public GroupChatThreadData(Cursor cursor) {
		super(cursor, 0);
	}

	/**
	 * Stores owner, subject and time under the same data keys parseFromJson uses; the given member
	 * map is kept as the same object, not copied.
	 */
	public GroupChatThreadData(String number, String owner, String subject,
			long atMilis, ConcurrentHashMap<String, GroupChatMemberData> members) {
		this.number = number;
		data.put("th_data1", owner);
		data.put("th_data2", subject);
		data.put("th_data3", Long.toString(atMilis));
		membersMap = members;
		this.type = 4;
	}

	@Override
	public void loadExtras(Cursor cursor, int startIdx) {
		// The base call fills th_data1 to th_data6 from columns startIdx+8 to startIdx+13, which
		// is why member columns begin at startIdx+14.
		super.loadExtras(cursor, startIdx);
		// member columns follow the thread columns in the joined cursor
		int membersCursorStart = startIdx + 14;
		// A cursor from a plain thread query has no member columns, so nothing is read and the map
		// is left as it was.
		if (cursor.getColumnCount() > membersCursorStart) {
			// Each row of the joined cursor carries one member next to the same thread data; the
			// first row is read here and the rest in the loop below. Rows whose member data is
			// empty are skipped, and a repeated member id overwrites the earlier entry.
			if (cursor.moveToFirst()) {
				if (membersMap == null) {
					membersMap = new ConcurrentHashMap<>();
				}

				GroupChatMemberData member = new GroupChatMemberData(cursor,
						membersCursorStart);
				if (!member.data.isEmpty()) {
					if (member.data.size() != 0) {
						membersMap.put(member.getMemberId(), member);
					}
				}

				while (cursor.moveToNext()) {
					member = new GroupChatMemberData(cursor, membersCursorStart);
					if (member.data.size() != 0) {
						membersMap.put(member.getMemberId(), member);
					}
				}
			}
		}
	}

	@Override
	public void syncWithProvider(Context context, String number, int type,
			boolean delete) {
		super.syncWithProvider(context, number, type, delete);
		// Runs after the base sync so that id refers to the stored thread row.
		if (membersMap != null) {
			if (delete) {
				// Removes every row under the member content URI for this thread id whose
				// mime_type is 1.
				context.getContentResolver().delete(
						ThreadColumns.CONTENT_URI,
						"thread_id=" + id + " AND "
								+ "mime_type" + "="
								+ 1,
						null);
			} else {
				// Copy of the local members; each one also found in the provider is removed from
				// it, leaving only local-only members for the last loop.
				Map<String, GroupChatMemberData> membersInProviderMap = new HashMap<>(
						membersMap);
				// Reloads the stored thread to compare member rows. Example: local {a, c} and
				// stored {a, b}: a is saved with false only if it differs, taking the stored
				// rowId; b has no local match and is saved with true; c remains in the copy and is
				// saved with false in the second loop.
				GroupChatThreadData threadFromProvider = GroupChatThreadStore
						.getInstance().getThread(context,
								this.number);
				for (GroupChatMemberData e : threadFromProvider
						.membersMap.values()) {
					GroupChatMemberData gcd = membersMap.get(e
							.getMemberId());
					if (gcd != null) {
						if (!e.equals(gcd)) {
							gcd.rowId = e.rowId;
							gcd.saveToThread(context, id, false);
						}
					} else {
						e.saveToThread(context, id, true);
					}
					membersInProviderMap.remove(e.getMemberId());
				}

				for (GroupChatMemberData e : membersInProviderMap.values()) {
					e.saveToThread(context, id, false);
				}
			}
		}
	}

	public GroupChatThreadData parseFromJson(JSONObject jsonObject)
			throws JSONException {
		// Maps gs to the display name, go to the owner and ts to the subject; missing keys give
		// empty strings from optString.
		this.name = jsonObject.optString("gs");
		String owner = jsonObject.optString("go");
		data.put("th_data1", owner);
		String subject = jsonObject.optString("ts");
		data.put("th_data2", subject);
		String at = jsonObject.optString("at");
		// An empty "at" stores 0 ms, while an unparseable one is only logged and leaves any
		// earlier th_data3 value in place.
		if (TextUtils.isEmpty(at)) {
			data.put("th_data3", "0");
		} else {
			try {
				long atMilis = AppInfo.isoFormat.parse(at).getTime();
				data.put("th_data3", Long.toString(atMilis));
			} catch (ParseException e) {
				Log.e("GroupChatData", "cannot parse date", e);
			}
		}
		// An ae of 1 stores "true"; any other or missing value stores "false".
		int autoentryInt = jsonObject.optInt("ae");
		boolean ae = autoentryInt == 1;
		data.put("th_data4", Boolean.toString(ae));

		// A vt that is present and neither blank nor -1 stores the thread's own number as the
		// extra number. Example: vt "7" gives th_data6 = number, while vt "-1" or a missing vt
		// gives an empty string, which hasExtraNumber reads as absent.
		String vt = jsonObject.optString("vt", "-1");
		if (StringUtils.isBlank(vt)) {
			vt = "-1";
		}
		if (!vt.equals("-1")) {
			data.put("th_data6", number);
		} else {
			data.put("th_data6", "");
		}

		if (membersMap == null) {
			membersMap = new ConcurrentHashMap<>();
		}

		// members missing from the response are dropped afterwards
		HashSet<String> toRemoveKeys = new HashSet<>(membersMap.keySet());
		// Each login seen in gm or gg is taken out of toRemoveKeys. Example: existing {a, b}, gm
		// [a] and gg [c]: a is refreshed, c is added as a guest, and b stays in the set and is
		// removed below.
		JSONArray gmJsonArray = jsonObject.optJSONArray("gm");
		updateMembers(gmJsonArray, GroupChatMemberData.Type.MEMBER, toRemoveKeys);
		JSONArray ggJsonArray = jsonObject.optJSONArray("gg");
		updateMembers(ggJsonArray, GroupChatMemberData.Type.GUEST, toRemoveKeys);

		for (String k : toRemoveKeys) {
			membersMap.remove(k);
		}

		return this;
	}

	public long getAtMillis() {
		// Returns 0 when no time has been stored.
		String tp3 = data.get("th_data3");
		if (tp3 != null) {
			return Long.parseLong(tp3);
		}
		return 0;
	}

	public String getAvatarFilePath() {
		return StorageUtils.getStorageDir("avatars/")
				+ number + ".jpg";
	}

	/**
	 * Existing members keep their object and are refreshed from JSON without the new type; only
	 * logins not yet in the map are created with the given type. A missing "l" gives an
	 * empty-string key.
	 */
	public final void updateMembers(JSONArray array, GroupChatMemberData.Type type,
			Set<String> toRemoveKeys) throws JSONException {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String login = o.optString("l");
				if (membersMap.containsKey(login)) {
					GroupChatMemberData gcd = membersMap.get(login);
					gcd.loadFromJson(o);
				} else {
					GroupChatMemberData gcd = new GroupChatMemberData(o, type);
					membersMap.put(login, gcd);
				}
				toRemoveKeys.remove(login);
			}
		}
	}

	/**
	 * Looks the member up by "l" and applies details with the given type; unknown logins are only
	 * logged, never added.
	 */
	public void setMemberDetails(JSONObject o, GroupChatMemberData.Type type) {
		String login = o.optString("l");
		GroupChatMemberData gcd = getMember(login);
		if (gcd != null) {
			gcd.applyDetails(o, type);
		} else {
			Log.w("GroupChatThreadData",
					"Cannot found member to conf status:" + o.toString());
		}
	}

	/**
	 * Stores the "pid" value, empty when absent, in the member's extra field.
	 */
	public void updateCallMember(JSONObject o) {
		String login = o.optString("l");
		GroupChatMemberData gcd = getMember(login);
		if (gcd != null) {
			gcd.extra = o.optString("pid");
		} else {
			Log.w("GroupChatThreadData",
					"Cannot found member for updateCallMember:" + o.toString());
		}
	}

	/**
	 * Unlike the "l"-keyed methods, this reads "login" for members and "guest" for guests and adds
	 * unknown entries: a new member gets the key as th_pa_data1, then its details and a contact
	 * refresh, before it is stored.
	 */
	public final void updateMemberFromJson(JSONObject o) {
		GroupChatMemberData.Type type;
		String key;
		if (o.has("login")) {
			key = o.optString("login");
			type = GroupChatMemberData.Type.MEMBER;
		} else {
			key = o.optString("guest");
			type = GroupChatMemberData.Type.GUEST;
		}
		GroupChatMemberData e = membersMap.get(key);
		if (e != null) {
			e.applyDetails(o, type);
		} else {
			e = new GroupChatMemberData();
			if (o.has("login")) {
				String login = o.optString("login");
				e.data.put("th_pa_data1", login);
			} else {
				String guest = o.optString("guest");
				e.data.put("th_pa_data1", guest);
			}
			e.applyDetails(o, type);
			e.refreshContact();
			membersMap.put(key, e);
		}
	}

	public GroupChatMemberData getMember(String login) {
		return membersMap.get(login);
	}

	/**
	 * Returns the removed member, or null if the login was not present.
	 */
	public GroupChatMemberData removeMember(String login) {
		return membersMap.remove(login);
	}

	/**
	 * A live view of the map, so later adds and removals show through it.
	 */
	public Collection<GroupChatMemberData> getMembers() {
		return membersMap.values();
	}

	public String getOwner() {
		return data.get("th_data1");
	}

	/**
	 * Defaults to false when th_data4 is unset; parseBoolean also gives false for any text other
	 * than "true".
	 */
	public boolean isAutoEntry() {
		if (data.get("th_data4") != null) {
			return Boolean.parseBoolean(data.get("th_data4"));
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(
				"GroupChatThreadData{");
		sb.append("mMembersMap=").append(membersMap);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields as a count followed by key and member pairs; the Parcel
		// constructor reads them back in the same order.
		dest.writeInt(membersMap.size());
		for (Map.Entry<String, GroupChatMemberData> entry : membersMap
				.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeParcelable(entry.getValue(), flags);
		}
	}

	/**
	 * Reads the base fields through the base Parcel constructor, then the count and the entries;
	 * the map is sized to the count.
	 */
	public GroupChatThreadData(Parcel in) {
		super(in);
		int membersSize = in.readInt();
		membersMap = new ConcurrentHashMap<>(membersSize);
		for (int i = 0; i < membersSize; i++) {
			String key = in.readString();
			GroupChatMemberData value = in
					.readParcelable(GroupChatMemberData.class.getClassLoader());
			membersMap.put(key, value);
		}
	}

	/**
	 * Finds the current account's own member entry by its login; returns null when the account is
	 * not in the thread.
	 */
	public GroupChatMemberData.Status getMyStatus() {
		GroupChatMemberData gcd = membersMap.get(((AppSettings) VippieApplication.getAccount()).getLogin());
		if (gcd != null) {
			return gcd.getStatus();
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean hasExtraNumber() {
		return !TextUtils.isEmpty(getExtraNumber());
	}

	/**
	 * Holds the thread number when the server sent a vt value, otherwise an empty string; see
	 * parseFromJson.
	 */
	public String getExtraNumber() {
		return data.get("th_data6");
	}

	/**
	 * Returns an empty string instead of a path when there is no extra number.
	 */
	public String getExtraNumberAvatarPath() {
		String extraNumber = getExtraNumber();
		if (TextUtils.isEmpty(extraNumber)) {
			return "";
		}
		return AvatarManager.getAvatarPath(extraNumber);
	}

	/**
	 * Does nothing when the current account is not a member.
	 */
	public void setMyStatus(final GroupChatMemberData.Status value) {
		GroupChatMemberData gcd = membersMap.get(((AppSettings) VippieApplication
				.getAccount()).getLogin());
		if (gcd != null) {
			gcd.setStatus(value);
		}
	}

	public void setNotificationsEnabled(boolean notifications){
		// Threads without an extra number are never muted or unmuted here. The condition compares
		// the current enabled state (number not in mutedNumbers) with the requested one. Example:
		// a muted number with notifications true gives false != true, so the event is posted and
		// the number unmuted; a second call with true then does nothing.
		String extraNumber = getExtraNumber();
		MutedThreadStore store = MutedThreadStore.getInstance();
		// only react when the muted state actually changes
		if (!TextUtils.isEmpty(extraNumber) && !store.mutedNumbers.contains(extraNumber) != notifications) {
			ThreadNotificationEvent event = new ThreadNotificationEvent(extraNumber);
			EventDispatcher.getInstance().post(event);
			if (notifications) {
				store.mutedNumbers.remove(extraNumber);
			} else {
				store.mutedNumbers.add(extraNumber);
			}
		}
	}

	/**
	 * Both actions are created up front, and the flags decide which ones run; if neither flag is
	 * set, only the conference-status action runs.
	 */
	public void fetchThreads(Context context,
			final boolean getGroup, final boolean getConfStatus,
			final ThreadCallback callback) {

		GetGroupRequest getGroupRequest = new GetGroupRequest(this);
		GetConferenceStatusAction getConferenceStatusAction = new GetConferenceStatusAction(
				this);

		AsyncTask<IHttpAction, Void, HttpActionResponse> task = new HttpActionTask(
				context) {
			@Override
			public void onResponse(HttpActionResponse response) {
				// With a null callback the request still runs, but the response is dropped.
				if (callback != null) {
					if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
						// When both actions ran, the response holds one child per action in
						// execution order: index 0 is the group, passed to onChatThreadLoaded, and
						// index 1 is the conference status, passed to onChatThreadUpdated.
						if (getGroup && getConfStatus) {
							List<HttpActionResponse> body = response.children;
							GroupChatThreadData group = (GroupChatThreadData) body
									.get(0).getData();
							callback.onChatThreadLoaded(group);
							GroupChatThreadData conf = (GroupChatThreadData) body
									.get(1).getData();
							callback.onChatThreadUpdated(conf);
						} else {
							if (getGroup) {
								callback.onChatThreadLoaded((GroupChatThreadData) response
										.getData());
							} else {
								callback.onChatThreadUpdated((GroupChatThreadData) response
										.getData());
							}
						}
					} else {
						// Any status other than OK reports only the response code.
						callback.onError(response.getCode());
					}
				}
			}
		};

		if (getGroup && getConfStatus) {
			task.execute(new IHttpAction[] { getGroupRequest,
					getConferenceStatusAction });
		} else if (getGroup && !getConfStatus) {
			task.execute(new IHttpAction[] { getGroupRequest });
		} else {
			task.execute(new IHttpAction[] { getConferenceStatusAction });
		}
	}

	/**
	 * onChatThreadLoaded receives group data, onChatThreadUpdated receives conference status data,
	 * and onError gets the response code.
	 */
	public interface ThreadCallback {
		void onChatThreadUpdated(GroupChatThreadData threadData);

		void onChatThreadLoaded(GroupChatThreadData threadData);

		void onError(int i);
	}
}

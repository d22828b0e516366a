package app.events.parsers;

import android.text.TextUtils;

/**
 * The text a chat message carries, over SIP and in the server's history. A message is
 * "~[ID:cid]" + prefix + metadata + body: prefix "~[RE:key]" when it replies to the message key,
 * metadata a kind tag for an attachment ("~[IMAGE]", "~[VIDEO]", "~[AUDIO]", "~[FILE]", "~[VCARD]",
 * "~[LOCATION]") whose body is then a JSON object, else the body is the text. Receipts are "~[CONF:cid]"
 * (delivered) and "~[READ:cid]"; "~[TYPING:1|0]" and "~[PRESENCE:status]" carry states. A message in a
 * group chat starts with "~[GC:groupId:from]".
 */
public final class ChatContent {

	public static final String ID = "ID";
	public static final String REPLY = "RE";
	public static final String CONF = "CONF";
	public static final String READ = "READ";
	public static final String GROUP = "GC";
	public static final String TYPING = "TYPING";
	public static final String PRESENCE = "PRESENCE";
	public static final String IMAGE = "IMAGE";
	public static final String VIDEO = "VIDEO";
	public static final String AUDIO = "AUDIO";
	public static final String FILE = "FILE";
	public static final String VCARD = "VCARD";
	public static final String LOCATION = "LOCATION";

	/** The tag at the start of content, e.g. "~[CONF:42]xyz" gives "CONF:42"; null when none. */
	public static String headTag(String content) {
		if (content == null || !content.startsWith("~[")) {
			return null;
		}
		int end = content.indexOf(']');
		return end < 0 ? null : content.substring(2, end);
	}

	/** The name of the head tag ("CONF" for "~[CONF:42]"), null when content starts with no tag. */
	public static String headName(String content) {
		String tag = headTag(content);
		if (tag == null) {
			return null;
		}
		int colon = tag.indexOf(':');
		return colon < 0 ? tag : tag.substring(0, colon);
	}

	/** The value of the head tag ("42" for "~[CONF:42]"), "" when it has none. */
	public static String headValue(String content) {
		String tag = headTag(content);
		if (tag == null) {
			return "";
		}
		int colon = tag.indexOf(':');
		return colon < 0 ? "" : tag.substring(colon + 1);
	}

	/** content without its head tag. */
	public static String afterHead(String content) {
		String tag = headTag(content);
		return tag == null ? content : content.substring(tag.length() + 3);
	}

	public static boolean startsWith(String content, String name) {
		return name.equals(headName(content));
	}

	public static String tag(String name) {
		return "~[" + name + "]";
	}

	public static String tag(String name, String value) {
		return TextUtils.isEmpty(value) ? tag(name) : "~[" + name + ":" + value + "]";
	}

	private ChatContent() {
	}
}

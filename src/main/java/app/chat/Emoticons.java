/*
 * Maps emoticon texts to drawable resources and builds one regex that finds any of them in a
 * message. The static block fills iconIdByText from the emoticons array and joins each entry's
 * pattern into emoticonPattern in array order. Each Emoticon compiles a literal pattern for its
 * own text. Texts starting with ":" also get a lookbehind, so they do not match right after
 * "mailto". getIconRes turns a matched string back into its icon.
 */
package app.chat;

import com.callmama.rcs.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Emoticons {
	/**
	 * Keyed by the exact text, so lookups are case-sensitive: "<lol>" and "<LOL>" are separate
	 * keys that share one icon.
	 */
	public static final Map<String, Integer> iconIdByText;
	/**
	 * A single capturing group wrapping one non-capturing alternative per emoticon, so group 1 is
	 * always the whole emoticon found.
	 */
	public static final Pattern emoticonPattern;
	/**
	 * Order matters. At each position the combined regex tries alternatives in this order, so if
	 * one text were a prefix of another, the longer one would have to come first to be matched
	 * whole.
	 */
	public static final Emoticon[] emoticons = new Emoticon[]{
			new Emoticon("<lol>", R.drawable.ic_emot_1)
			, new Emoticon("<LOL>", R.drawable.ic_emot_1)
			, new Emoticon(";-)", R.drawable.ic_emot_2)
			, new Emoticon(";)", R.drawable.ic_emot_2)
			, new Emoticon("8-)", R.drawable.ic_emot_3)
			, new Emoticon("8)", R.drawable.ic_emot_3)
			, new Emoticon("<bigeyes>", R.drawable.ic_emot_3)
			, new Emoticon(";-P", R.drawable.ic_emot_4)
			, new Emoticon(";P", R.drawable.ic_emot_4)
			, new Emoticon(";-p", R.drawable.ic_emot_4)
			, new Emoticon(";p", R.drawable.ic_emot_4)
			, new Emoticon(";-D", R.drawable.ic_emot_5)
			, new Emoticon(";D", R.drawable.ic_emot_5)
			, new Emoticon(";-d", R.drawable.ic_emot_5)
			, new Emoticon(";d", R.drawable.ic_emot_5)
			, new Emoticon("B-|", R.drawable.ic_emot_6)
			, new Emoticon("B|", R.drawable.ic_emot_6)
			, new Emoticon("B-D", R.drawable.ic_emot_7)
			, new Emoticon("BD", R.drawable.ic_emot_7)
			, new Emoticon(":-o", R.drawable.ic_emot_8)
			, new Emoticon(":o", R.drawable.ic_emot_8)
			, new Emoticon(":-O", R.drawable.ic_emot_8)
			, new Emoticon(":O", R.drawable.ic_emot_8)
			, new Emoticon("O.o", R.drawable.ic_emot_9)
			, new Emoticon("o.O", R.drawable.ic_emot_9)
			, new Emoticon("X-D", R.drawable.ic_emot_10)
			, new Emoticon("XD", R.drawable.ic_emot_10)
			, new Emoticon("x-D", R.drawable.ic_emot_10)
			, new Emoticon("xD", R.drawable.ic_emot_10)
			, new Emoticon(":-*", R.drawable.ic_emot_11)
			, new Emoticon(":*", R.drawable.ic_emot_11)
			, new Emoticon(":-@", R.drawable.ic_emot_12)
			, new Emoticon(":@", R.drawable.ic_emot_12)
			, new Emoticon("<love>", R.drawable.ic_emot_13)
			, new Emoticon("($)", R.drawable.ic_emot_14)
			, new Emoticon("<dollars>", R.drawable.ic_emot_14)
			, new Emoticon("(*)", R.drawable.ic_emot_15)
			, new Emoticon("<stars>", R.drawable.ic_emot_15)
			, new Emoticon(">:o", R.drawable.ic_emot_16)
			, new Emoticon(">:-o", R.drawable.ic_emot_16)
			, new Emoticon(">:O", R.drawable.ic_emot_16)
			, new Emoticon(">:-O", R.drawable.ic_emot_16)
			, new Emoticon("B->", R.drawable.ic_emot_17)
			, new Emoticon("B>", R.drawable.ic_emot_17)
			, new Emoticon("=P", R.drawable.ic_emot_18)
			, new Emoticon("=p", R.drawable.ic_emot_18)
			, new Emoticon("<3", R.drawable.ic_emot_19)
			, new Emoticon("<hearts>", R.drawable.ic_emot_19)
			, new Emoticon(":-)", R.drawable.ic_emot_20)
			, new Emoticon(":)", R.drawable.ic_emot_20)
			, new Emoticon("<omg>", R.drawable.ic_emot_21)
			, new Emoticon(":-(", R.drawable.ic_emot_22)
			, new Emoticon(":(", R.drawable.ic_emot_22)
			, new Emoticon("<smoking>", R.drawable.ic_emot_23)
			, new Emoticon(":'-(", R.drawable.ic_emot_24)
			, new Emoticon(":'(", R.drawable.ic_emot_24)
			, new Emoticon(":-x", R.drawable.ic_emot_25)
			, new Emoticon(":x", R.drawable.ic_emot_25)
			, new Emoticon(":-X", R.drawable.ic_emot_25)
			, new Emoticon(":X", R.drawable.ic_emot_25)
			, new Emoticon("=D", R.drawable.ic_emot_26)
			, new Emoticon(">:-)", R.drawable.ic_emot_27)
			, new Emoticon(">:)", R.drawable.ic_emot_27)
			, new Emoticon(":-|", R.drawable.ic_emot_28)
			, new Emoticon(":|", R.drawable.ic_emot_28)
			, new Emoticon(":-P", R.drawable.ic_emot_29)
			, new Emoticon(":P", R.drawable.ic_emot_29)
			, new Emoticon(":-p", R.drawable.ic_emot_29)
			, new Emoticon(":p", R.drawable.ic_emot_29)
			, new Emoticon("8-*", R.drawable.ic_emot_30)
			, new Emoticon("8*", R.drawable.ic_emot_30)
			, new Emoticon("<search>", R.drawable.ic_emot_31)
			, new Emoticon("B-)", R.drawable.ic_emot_32)
			, new Emoticon("B)", R.drawable.ic_emot_32)
			, new Emoticon(":-<", R.drawable.ic_emot_33)
			, new Emoticon(":<", R.drawable.ic_emot_33)
			, new Emoticon(">:-D", R.drawable.ic_emot_34)
			, new Emoticon(">:D", R.drawable.ic_emot_34)
			, new Emoticon(":-D", R.drawable.ic_emot_35)
			, new Emoticon(":D", R.drawable.ic_emot_35)
			, new Emoticon("<ayfkm>", R.drawable.ic_emot_36)
			, new Emoticon("$-D", R.drawable.ic_emot_37)
			, new Emoticon("$D", R.drawable.ic_emot_37)
			, new Emoticon("|-O", R.drawable.ic_emot_38)
			, new Emoticon("|O", R.drawable.ic_emot_38)
			, new Emoticon("<tired>", R.drawable.ic_emot_38)
			, new Emoticon(":->", R.drawable.ic_emot_39)
			, new Emoticon(":>", R.drawable.ic_emot_39)
			, new Emoticon("<mustache>", R.drawable.ic_emot_40)
			, new Emoticon("<santa>", R.drawable.ic_emot_41)
			, new Emoticon("x_x", R.drawable.ic_emot_42)
			, new Emoticon("<dead>", R.drawable.ic_emot_42)
			, new Emoticon("<reindeer>", R.drawable.ic_emot_43)
			, new Emoticon(":-F", R.drawable.ic_emot_44)
			, new Emoticon(":F", R.drawable.ic_emot_44)
			, new Emoticon("O:-)", R.drawable.ic_emot_45)
			, new Emoticon("O:)", R.drawable.ic_emot_45)
			, new Emoticon("<sweat>", R.drawable.ic_emot_46)
			, new Emoticon(":-]", R.drawable.ic_emot_47)
			, new Emoticon(":]", R.drawable.ic_emot_47)
			, new Emoticon("<clover>", R.drawable.ic_emot_48)
			, new Emoticon("<sun>", R.drawable.ic_emot_49)
			, new Emoticon("<flower>", R.drawable.ic_emot_50)
			, new Emoticon("<bear>", R.drawable.ic_emot_51)
			, new Emoticon("<clown>", R.drawable.ic_emot_52)
	};

	static {
		// Sized to the entry count up front. A text listed twice would keep the icon of its last
		// entry.
		iconIdByText = new HashMap<String, Integer>(emoticons.length);
		for(Emoticon emoticon : emoticons) {
			iconIdByText.put(emoticon.text, emoticon.iconRes);
		}

		// The buffer grows past 512 characters as needed.
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("(");
		// limit is the last index, used so that "|" goes between alternatives but not after the
		// last one.
		int limit = emoticons.length - 1;
		for(int i = 0; i <= limit; ++i) {
			// Wraps each entry's compiled source, quoted text plus any lookbehind, e.g.
			// "(?:\Q;)\E)".
			buffer.append(String.format("(?:%s)", emoticons[i].pattern.pattern()));
			if(i < limit) {
				buffer.append("|");
			}
		}

		buffer.append(")");
		String regex = buffer.toString();
		// The result looks like "((?:\Q<lol>\E)|(?:\Q<LOL>\E)|...|(?:\Q<clown>\E))".
		emoticonPattern = Pattern.compile(regex);
	}

	/**
	 * Throws rather than returning a default, so callers must pass text exactly as matched by
	 * emoticonPattern or handle the exception.
	 */
	public synchronized static int getIconRes(String text) {
		if(!iconIdByText.containsKey(text)) {
			throw new IllegalArgumentException("Icon not found for emot string: " + text);
		}

		return iconIdByText.get(text);
	}

	/**
	 * Returns the shared static array itself, so any change a caller makes to it is seen by
	 * everyone.
	 */
	public synchronized static Emoticon[] getEmoticons() {
		return emoticons;
	}

	/**
	 * One emoticon text, its icon resource and the compiled pattern that finds it in a message.
	 */
	public static class Emoticon {
		public String text;
		public int iconRes;
		public Pattern pattern;

		public Emoticon(final String text, final int iconRes) {
			// \Q...\E makes regex metacharacters such as ")" or "*" match literally.
			String quoted = String.format("\\Q%s\\E", text);
			this.text = text;
			this.iconRes = iconRes;

			// For ":x", quoted is "\Q:x\E", so ":" sits at index 2 and the insert goes at 0. That
			// gives "(?<!mailto)\Q:x\E", which skips the ":x" inside "mailto:x@host".
			if(text.startsWith(":")) {
				int atPosition = quoted.indexOf(":") - 2;
				final String placeholder = "(?<!mailto)";
				if(atPosition > -1) {
					StringBuilder builder = new StringBuilder(quoted);
					builder.insert(atPosition, placeholder);
					quoted = builder.toString();
				}
			}

			// Compiled per entry; the static block reuses its source to build the combined
			// pattern.
			this.pattern = Pattern.compile(quoted);
		}

		/**
		 * Returns the raw text, so printing an Emoticon shows what the user types.
		 */
		@Override
		public String toString() {
			return text;
		}
	}
}

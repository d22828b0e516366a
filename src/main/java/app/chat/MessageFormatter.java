package app.chat;

import android.text.TextUtils;

import java.util.regex.Matcher;

import app.core.messages.NewContactsRepository;

/**
 * Turns a message text into the HTML the chat shows: special characters escaped, line breaks kept,
 * links made clickable.
 */
public class MessageFormatter {

	public static String format(String text) {
		if (text == null) {
			return "";
		}
		String html = TextUtils.htmlEncode(text);
		Matcher matcher = NewContactsRepository.linkPattern.matcher(html);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String link = matcher.group();
			String href = link.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? link : "http://" + link;
			matcher.appendReplacement(out, Matcher.quoteReplacement("<a href=\"" + href + "\">" + link + "</a>"));
		}
		matcher.appendTail(out);
		return out.toString().replace("\n", "<br/>");
	}
}

/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): what the home screens ask once signed in.
 * /pn.ashx, the push token (PushTokenRegistrar): form l, p, dt = the token, t = "p", pp = "fcm". HTTP 200 stored
 *   (an empty dt removes it: the app's logout), HTTP 401 without valid credentials, 400 for another provider.
 * /remove.ashx, deactivating the account (SettingsActivity.deactivateAccount): form l, p. Body "200" the account
 *   is closed (it signs in no more), "401" unknown credentials.
 * /vm.ashx, the voicemail settings (SettingsActivity.VoiceMailPreferences): form l, p reads them as
 *   {"em": e-mail or "NULL", "vm": "-1" off or "0" on}; with vm (and em) it stores them and answers body "200".
 *   Body "401" for unknown credentials, "400" for a vm other than "-1"/"0".
 * /access_ani.xml, the call-through access numbers (CallthroughActivity.AccessListTask): GET, reply
 *   <AccessNumbers><Access><Country>..</Country><Number>..</Number></Access>...</AccessNumbers>.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HomeEndpoints implements EndpointGroup {

	private final State state;
	/** Push tokens by login. */
	final Map<String, String> pushTokens = new LinkedHashMap<>();
	/** Voicemail e-mail ("" for none) and state ("-1" off, "0" on) by login. */
	final Map<String, String[]> voicemail = new LinkedHashMap<>();
	/** Call-through access numbers by country, in the order they are listed. */
	final Map<String, String> accessNumbers = new LinkedHashMap<>();

	public HomeEndpoints(State state) {
		this.state = state;
		accessNumbers.put("Germany", "+4930555010");
		accessNumbers.put("Poland", "+48225550101");
		accessNumbers.put("United Kingdom", "+442079460000");
	}

	@Override
	public void register(Routes routes) {
		routes.add("/pn.ashx", this::pushToken);
		routes.add("/remove.ashx", this::remove);
		routes.add("/vm.ashx", this::voicemail);
		routes.add("/access_ani.xml", this::accessNumbers);
	}

	Reply pushToken(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.status(401, "not signed in");
			}
			if (!"fcm".equals(request.text("pp")) || !"p".equals(request.text("t"))) {
				return Reply.status(400, "unknown push provider");
			}
			String token = request.text("dt");
			if (token.isEmpty()) {
				pushTokens.remove(account.login);
				state.log("push token of " + account.login + " removed");
			} else {
				pushTokens.put(account.login, token);
				state.log("push token of " + account.login + " stored");
			}
			return Reply.code(200);
		}
	}

	/** The push token stored for login, or null. */
	public String pushTokenOf(String login) {
		synchronized (state) {
			return pushTokens.get(login);
		}
	}

	Reply remove(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			account.active = false;
			pushTokens.remove(account.login);
			voicemail.remove(account.login);
			state.log("account " + account.login + " deactivated");
			return Reply.code(200);
		}
	}

	Reply voicemail(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			String[] settings = voicemail.get(account.login);
			if (settings == null) {
				settings = new String[] { "", "-1" };
				voicemail.put(account.login, settings);
			}
			String vm = request.param("vm");
			if (vm == null) {
				Map<String, Object> reply = Json.object();
				reply.put("em", settings[0].isEmpty() ? "NULL" : settings[0]);
				reply.put("vm", settings[1]);
				return Reply.json(reply);
			}
			if (!"-1".equals(vm) && !"0".equals(vm)) {
				return Reply.code(400);
			}
			String email = request.text("em");
			settings[0] = "NULL".equals(email) ? "" : email;
			settings[1] = vm;
			state.log("voicemail of " + account.login + ": " + ("0".equals(vm) ? "on" : "off")
					+ (settings[0].isEmpty() ? "" : ", to " + settings[0]));
			return Reply.code(200);
		}
	}

	Reply accessNumbers(Request request) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AccessNumbers>\n");
		synchronized (state) {
			for (Map.Entry<String, String> entry : accessNumbers.entrySet()) {
				xml.append("\t<Access><Country>").append(escape(entry.getKey())).append("</Country><Number>")
						.append(escape(entry.getValue())).append("</Number></Access>\n");
			}
		}
		xml.append("</AccessNumbers>\n");
		return new Reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

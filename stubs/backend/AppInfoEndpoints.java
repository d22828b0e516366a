/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): what the app asks before it signs in.
 *  - /hello.ashx, the version check (TabsFragmentActivity.fetchHelloMessage, read by HelloResponseTask): form os=and,
 *    dv=<app version>; reply {"mv": minimum version, "cv": current version, "rn": notes of the versions the device
 *    lacks}. The app compares its version with mv (must update) and cv (may update) and shows rn in the dialog.
 *  - /balancing.ashx, the SIP server table (ServerListManager / ServerTable): reply {"servers":[{"prefix","dns"}],
 *    "turn": host}; the app picks the server by the longest prefix of its login and adds port 3478 to the TURN host.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AppInfoEndpoints implements EndpointGroup {

	private final State state;

	public AppInfoEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/hello.ashx", this::hello);
		routes.add("/balancing.ashx", this::balancing);
	}

	Reply hello(Request request) {
		String os = request.text("os");
		if (!"and".equals(os)) {
			// only the Android app is served here
			return Reply.code(400);
		}
		String deviceVersion = request.text("dv");
		synchronized (state) {
			Map<String, Object> reply = Json.object();
			reply.put("mv", state.getMinVersion());
			reply.put("cv", state.getCurrentVersion());
			reply.put("rn", state.releaseNotesSince(deviceVersion));
			String verdict = State.compareVersions(deviceVersion, state.getMinVersion()) < 0 ? "must update"
					: State.compareVersions(deviceVersion, state.getCurrentVersion()) < 0 ? "may update" : "up to date";
			state.log("hello from version " + deviceVersion + ": " + verdict);
			return Reply.json(reply);
		}
	}

	Reply balancing(Request request) {
		synchronized (state) {
			List<Object> servers = new ArrayList<>();
			for (State.SipServer server : state.getSipServers()) {
				for (String prefix : server.prefixes) {
					Map<String, Object> entry = Json.object();
					entry.put("prefix", prefix);
					entry.put("dns", server.dns);
					servers.add(entry);
				}
			}
			Map<String, Object> reply = Json.object();
			reply.put("servers", servers);
			if (!state.getTurnHost().isEmpty()) {
				reply.put("turn", state.getTurnHost());
			}
			return Reply.json(reply);
		}
	}
}

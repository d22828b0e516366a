/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the user profile, as app/profile reads it.
 * /profile.ashx (ProfileDownloadAction, read by ProfileRepository.ProfileFetchAction; the user name login waits
 *   for it): form l, p and optionally cl (the login of another user to look up).
 *   {"fn","ln","em","co" (country ISO),"cc" (country prefix),"ci","sx","tz","bd" (yyyy-MM-dd or ""),"pn","un",
 *   "sp" (1 when the number is shared)} | 400 wrong login or password | 404 no user cl.
 *   Another user's number and e-mail are sent only when that user shares the number.
 */
package backend;

import java.util.Map;

public final class ProfileEndpoints implements EndpointGroup {

	private final State state;

	public ProfileEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/profile.ashx", this::profile);
	}

	Reply profile(Request request) {
		synchronized (state) {
			Account me = state.authenticate(request);
			if (me == null) {
				return Reply.code(400);
			}
			String other = request.text("cl");
			Account subject = other.isEmpty() ? me : state.findByLogin(other);
			if (subject == null) {
				return Reply.code(404);
			}
			boolean own = subject == me;
			boolean showNumber = own || subject.sharePhone;
			Map<String, Object> reply = Json.object();
			reply.put("fn", subject.firstName);
			reply.put("ln", subject.lastName);
			reply.put("em", own ? subject.email : "");
			reply.put("co", subject.countryIso);
			reply.put("cc", subject.countryCode);
			reply.put("ci", subject.city);
			reply.put("sx", subject.sex);
			reply.put("tz", subject.timeZone);
			reply.put("bd", subject.birthday);
			reply.put("pn", showNumber ? subject.number : "");
			reply.put("un", subject.username);
			reply.put("sp", subject.sharePhone ? 1 : 0);
			return Reply.json(reply);
		}
	}
}

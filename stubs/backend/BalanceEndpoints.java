/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the account's money, as app/balance reads
 * it. /balance.ashx (BalanceFetcher, read by BalanceHandler and BonusList): form l, p.
 *   {"bt": balance text with the currency symbol, e.g. "$12.50", "bv": the amount as a number, "bc": ISO 4217 code,
 *   "bn": [{"btp": bonus type, "min": minimum top-up}]} | 400 wrong login or password (not JSON, the app ignores it).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BalanceEndpoints implements EndpointGroup {

	private final State state;

	public BalanceEndpoints(State state) {
		this.state = state;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/balance.ashx", this::balance);
	}

	Reply balance(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(400);
			}
			List<Object> bonuses = new ArrayList<>();
			for (State.Bonus bonus : state.getBonuses()) {
				Map<String, Object> item = Json.object();
				item.put("btp", bonus.type);
				item.put("min", bonus.minimum);
				bonuses.add(item);
			}
			Map<String, Object> reply = Json.object();
			reply.put("bt", State.formatMoney(account.balance, account.currency));
			reply.put("bv", account.balance.doubleValue());
			reply.put("bc", account.currency);
			reply.put("bn", bonuses);
			return Reply.json(reply);
		}
	}
}

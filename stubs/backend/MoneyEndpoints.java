/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): the money screens, computed from the
 * accounts' balances and Money. Forms carry l and p unless said otherwise; money moves only as a request says, and
 * only when the balance covers it.
 *
 * /pl.ashx (app/plans): m=getPlans → [{n name, ds description, id, pr renewing plan (every plan here renews until
 *   cancelled), pn minutes, pc price, sc price, a subscribed, av cancelled (runs to its end without renewing),
 *   ex "until <date>", dl days}];
 *   m=getPlan, pm={"id":n} → {id, tp:[{n, as seconds, ut "ss", ft "mm"}]}; m=buyPlan (buys or extends) and
 *   m=cancelPlan, pm={"id":n} → {id, av, ex} | 442 balance too low | 404 no such plan | 409 not subscribed.
 * /rates.ashx (RatesLoader): c=country ISO → {cr:[{d destination, r rate}], sr:[{d, r}]}.
 * /rate.ashx (HttpRateChecker): n=number → {cr:{r, d}, sr:{r}} | {} when no rate covers the number.
 * /did.ashx (DidRepository): m=getCountries → [{iso, name}]; m=getAreas, c → [{id, name, setup, monthly}];
 *   m=getNumbers → [{number, area, country, expires}]; m=order, a=area id, mo=months → {number, expires} | 442;
 *   m=release, n → {released:true} | 404.
 * / (JSON-RPC 2.0 with Basic authorization, BalanceTransferRunnable and topup.ui):
 *   BalanceTransfer.Do {targetLogin, amount} → result true | error {code, message};
 *   MobileTopUp.Lookup {number} → result {phoneNumber, operatorId, countryName, amounts:[JSON text of {productId,
 *   endUserAmount, endUserCurrency, productAmount, productCurrency}]}; MobileTopUp.Do {number, countryName,
 *   operatorId, productId} → result true | result false with error.
 * /gpid.ashx (store purchases): a new transaction id, the decimal number as the body.
 * /gpfin.ashx: d=purchase data (JSON: orderId, productId "credit_<amount>_<currency>", purchaseToken,
 *   developerPayload = a transaction id of this account), s=signature → [{status "0" credited | "1", notificationId,
 *   orderId, message}].
 * /service.ashx: sm=referral, pm=text (l and p in the query) → {result:true}.
 * /reco.ashx (RecommendationSetThread): t=pn, v=number → {result:"ok", count: numbers recommended so far}.
 * The web pages the top-up and bonus screens show (their addresses are the app's topup_page_url and bonus_page_url
 * settings): /VUP/topup?l=login&ct=currency, the balance and the amounts to pay; /VUP/pay, l, amount, ct pays (the
 * stand-in of a card payment) and goes on to /VUP/done#exit, which closes the screen; /VUP/ lists the bonuses.
 * A wrong login or password gets 401 (as a body) everywhere but "/", which answers a JSON-RPC error.
 */
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class MoneyEndpoints implements EndpointGroup {

	static final long DAY = 24L * 60L * 60L * 1000L;

	private final State state;
	private final Money money;

	public MoneyEndpoints(State state) {
		this.state = state;
		this.money = state.money;
	}

	@Override
	public void register(Routes routes) {
		routes.add("/pl.ashx", this::plans);
		routes.add("/rates.ashx", this::rates);
		routes.add("/rate.ashx", this::rate);
		routes.add("/did.ashx", this::did);
		routes.add("/", this::jsonRpc);
		routes.add("/gpid.ashx", this::transactionId);
		routes.add("/gpfin.ashx", this::finalizePurchase);
		routes.add("/service.ashx", this::service);
		routes.add("/reco.ashx", this::recommend);
		routes.add("/VUP/topup", this::topUpPage);
		routes.add("/VUP/pay", this::payPage);
		routes.add("/VUP/done", request -> html("Done", "<p>Thank you.</p>"));
		routes.add("/VUP/", this::bonusPage);
	}

	// ---- plans ----

	Reply plans(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			synchronized (money) {
				Map<Integer, Money.Subscription> subscriptions = money.subscriptionsOf(account.login);
				expire(subscriptions);
				String method = request.text("m");
				if (method.equals("getPlans")) {
					List<Object> list = new ArrayList<>();
					for (Money.Plan plan : money.plans.values()) {
						Money.Subscription sub = subscriptions.get(plan.id);
						Map<String, Object> item = Json.object();
						item.put("n", plan.name);
						item.put("ds", plan.description);
						item.put("id", plan.id);
						item.put("pr", true);
						item.put("pn", plan.seconds / 60);
						item.put("pc", plan.price.doubleValue());
						item.put("sc", plan.price.doubleValue());
						item.put("a", sub != null);
						item.put("av", sub != null && !sub.renews);
						item.put("ex", sub == null ? "" : "until " + date(sub.until));
						item.put("dl", plan.days);
						list.add(item);
					}
					return Reply.json(list);
				}
				long id = planId(request);
				Money.Plan plan = money.plans.get((int) id);
				if (plan == null) {
					return Reply.code(404);
				}
				Money.Subscription sub = subscriptions.get(plan.id);
				switch (method) {
					case "getPlan": {
						Map<String, Object> time = Json.object();
						time.put("n", plan.name);
						time.put("as", sub == null ? plan.seconds : sub.secondsLeft);
						time.put("ut", "ss");
						time.put("ft", "mm");
						List<Object> tp = new ArrayList<>();
						tp.add(time);
						Map<String, Object> reply = Json.object();
						reply.put("id", plan.id);
						reply.put("tp", tp);
						return Reply.json(reply);
					}
					case "buyPlan": {
						if (account.balance.compareTo(plan.price) < 0) {
							return Reply.code(442);
						}
						account.balance = account.balance.subtract(plan.price);
						if (sub == null) {
							sub = new Money.Subscription(plan);
							sub.until = state.now();
							subscriptions.put(plan.id, sub);
						}
						sub.secondsLeft += plan.seconds;
						sub.until = Math.max(sub.until, state.now()) + plan.days * DAY;
						sub.renews = true;
						state.log(account.login + " bought plan " + plan.id + " for " + plan.price);
						return planReply(plan, sub);
					}
					case "cancelPlan": {
						if (sub == null) {
							return Reply.code(409);
						}
						sub.renews = false;
						state.log(account.login + " cancelled plan " + plan.id);
						return planReply(plan, sub);
					}
					default:
						return Reply.code(400);
				}
			}
		}
	}

	private Reply planReply(Money.Plan plan, Money.Subscription sub) {
		Map<String, Object> reply = Json.object();
		reply.put("id", plan.id);
		reply.put("av", !sub.renews);
		reply.put("ex", "until " + date(sub.until));
		return Reply.json(reply);
	}

	private void expire(Map<Integer, Money.Subscription> subscriptions) {
		subscriptions.values().removeIf(sub -> sub.until <= state.now());
	}

	private static long planId(Request request) {
		try {
			Object pm = GroupChatEndpoints.JsonReader.parse(request.text("pm"));
			if (pm instanceof Map && ((Map<?, ?>) pm).get("id") instanceof Number) {
				return ((Number) ((Map<?, ?>) pm).get("id")).longValue();
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
		return -1;
	}

	// ---- rates ----

	Reply rates(Request request) {
		synchronized (state) {
			if (state.authenticate(request) == null) {
				return Reply.code(401);
			}
			String iso = request.text("c").toLowerCase(Locale.US);
			List<Object> calls = new ArrayList<>();
			List<Object> sms = new ArrayList<>();
			synchronized (money) {
				for (Money.Rate rate : money.rates) {
					if (!rate.countryIso.equals(iso)) {
						continue;
					}
					calls.add(rateItem(rate.destination, rate.callRate));
					if (rate.smsRate != null) {
						sms.add(rateItem(rate.destination, rate.smsRate));
					}
				}
			}
			Map<String, Object> reply = Json.object();
			reply.put("cr", calls);
			reply.put("sr", sms);
			return Reply.json(reply);
		}
	}

	private static Map<String, Object> rateItem(String destination, BigDecimal rate) {
		Map<String, Object> item = Json.object();
		item.put("d", destination);
		item.put("r", rate.toPlainString());
		return item;
	}

	Reply rate(Request request) {
		synchronized (state) {
			if (state.authenticate(request) == null) {
				return Reply.code(401);
			}
			Money.Rate rate = money.rateFor(State.digits(request.text("n")));
			Map<String, Object> reply = Json.object();
			if (rate != null) {
				Map<String, Object> cr = Json.object();
				cr.put("r", rate.callRate.toPlainString());
				cr.put("d", rate.destination);
				reply.put("cr", cr);
				if (rate.smsRate != null) {
					Map<String, Object> sr = Json.object();
					sr.put("r", rate.smsRate.toPlainString());
					reply.put("sr", sr);
				}
			}
			return Reply.json(reply);
		}
	}

	// ---- virtual numbers ----

	Reply did(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			synchronized (money) {
				List<Money.DidNumber> own = money.numbersOf(account.login);
				own.removeIf(number -> {
					boolean over = number.until <= state.now();
					if (over) {
						money.takenNumbers.remove(number.number);
					}
					return over;
				});
				switch (request.text("m")) {
					case "getCountries": {
						Map<String, String> countries = new LinkedHashMap<>();
						for (Money.DidArea area : money.didAreas.values()) {
							countries.putIfAbsent(area.countryIso, area.countryName);
						}
						List<Object> list = new ArrayList<>();
						for (Map.Entry<String, String> country : countries.entrySet()) {
							Map<String, Object> item = Json.object();
							item.put("iso", country.getKey());
							item.put("name", country.getValue());
							list.add(item);
						}
						return Reply.json(list);
					}
					case "getAreas": {
						String iso = request.text("c").toLowerCase(Locale.US);
						List<Object> list = new ArrayList<>();
						for (Money.DidArea area : money.didAreas.values()) {
							if (area.countryIso.equals(iso)) {
								Map<String, Object> item = Json.object();
								item.put("id", area.id);
								item.put("name", area.name);
								item.put("setup", area.setup.doubleValue());
								item.put("monthly", area.monthly.doubleValue());
								list.add(item);
							}
						}
						return Reply.json(list);
					}
					case "getNumbers": {
						List<Object> list = new ArrayList<>();
						for (Money.DidNumber number : own) {
							list.add(numberItem(number));
						}
						return Reply.json(list);
					}
					case "order": {
						Money.DidArea area = money.didAreas.get(request.text("a"));
						int months;
						try {
							months = Integer.parseInt(request.text("mo"));
						} catch (NumberFormatException e) {
							months = 0;
						}
						if (area == null || months <= 0) {
							return Reply.code(400);
						}
						BigDecimal price = area.setup.add(area.monthly.multiply(BigDecimal.valueOf(months)));
						if (account.balance.compareTo(price) < 0) {
							return Reply.code(442);
						}
						account.balance = account.balance.subtract(price);
						String digits;
						do {
							StringBuilder candidate = new StringBuilder(area.prefix);
							while (candidate.length() < area.prefix.length() + 6) {
								candidate.append(state.random.nextInt(10));
							}
							digits = candidate.toString();
						} while (money.takenNumbers.contains(digits));
						money.takenNumbers.add(digits);
						Money.DidNumber number = new Money.DidNumber(digits, area);
						number.until = state.now() + months * 30L * DAY;
						own.add(number);
						state.log(account.login + " bought number +" + digits + " for " + price);
						return Reply.json(numberItem(number));
					}
					case "release": {
						String digits = State.digits(request.text("n"));
						boolean removed = own.removeIf(number -> number.number.equals(digits));
						if (!removed) {
							return Reply.code(404);
						}
						money.takenNumbers.remove(digits);
						Map<String, Object> reply = Json.object();
						reply.put("released", true);
						return Reply.json(reply);
					}
					default:
						return Reply.code(400);
				}
			}
		}
	}

	private static Map<String, Object> numberItem(Money.DidNumber number) {
		Map<String, Object> item = Json.object();
		item.put("number", number.number);
		item.put("area", number.area.name);
		item.put("country", number.area.countryName);
		item.put("expires", date(number.until));
		return item;
	}

	// ---- JSON-RPC: balance transfer and mobile top-up ----

	@SuppressWarnings("unchecked")
	Reply jsonRpc(Request request) {
		Map<String, Object> call;
		try {
			Object parsed = GroupChatEndpoints.JsonReader.parse(new String(request.body, StandardCharsets.UTF_8));
			if (!(parsed instanceof Map)) {
				return rpcError(null, -32600, "Invalid request");
			}
			call = (Map<String, Object>) parsed;
		} catch (IllegalArgumentException e) {
			return rpcError(null, -32700, "Parse error");
		}
		Object id = call.get("id");
		Map<String, Object> params = call.get("params") instanceof Map ? (Map<String, Object>) call.get("params")
				: new LinkedHashMap<>();
		synchronized (state) {
			String[] auth = request.basicAuth();
			Account account = auth == null ? null : state.authenticate(auth[0], auth[1]);
			if (account == null) {
				return rpcError(id, 401, "Wrong login or password");
			}
			String method = String.valueOf(call.get("method"));
			switch (method) {
				case "BalanceTransfer.Do":
					return transfer(id, account, params);
				case "MobileTopUp.Lookup":
					return lookup(id, account, params);
				case "MobileTopUp.Do":
					return topUp(id, account, params);
				default:
					return rpcError(id, -32601, "Method not found: " + method);
			}
		}
	}

	private Reply transfer(Object id, Account account, Map<String, Object> params) {
		String target = String.valueOf(params.get("targetLogin"));
		Account to = state.findByLogin(target);
		if (to == null) {
			to = state.findByNumber(State.digits(target));
		}
		if (to == null || !to.usable()) {
			return rpcError(id, 404, "No such user");
		}
		if (to == account) {
			return rpcError(id, 400, "Cannot transfer to yourself");
		}
		if (!to.currency.equals(account.currency)) {
			return rpcError(id, 400, "Different currencies");
		}
		BigDecimal amount;
		try {
			amount = new BigDecimal(String.valueOf(params.get("amount")).trim());
		} catch (NumberFormatException e) {
			return rpcError(id, 400, "Wrong amount");
		}
		if (amount.signum() <= 0) {
			return rpcError(id, 400, "Wrong amount");
		}
		if (account.balance.compareTo(amount) < 0) {
			return rpcError(id, 442, "Not enough credit");
		}
		account.balance = account.balance.subtract(amount);
		to.balance = to.balance.add(amount);
		state.log(account.login + " transferred " + amount + " to " + to.login);
		return rpcResult(id, true);
	}

	private Reply lookup(Object id, Account account, Map<String, Object> params) {
		String number = State.digits(String.valueOf(params.get("number")));
		Money.Operator operator = money.operatorFor(number);
		if (operator == null) {
			return rpcError(id, 404, "No operator serves this number");
		}
		List<Object> amounts = new ArrayList<>();
		for (Money.TopUpProduct product : operator.products) {
			Map<String, Object> item = Json.object();
			item.put("productId", product.productId);
			item.put("endUserAmount", product.price.doubleValue());
			item.put("endUserCurrency", account.currency);
			item.put("productAmount", product.productAmount.doubleValue());
			item.put("productCurrency", product.productCurrency);
			// The app reads each amount as text and parses it again.
			amounts.add(Json.write(item));
		}
		Map<String, Object> result = Json.object();
		result.put("phoneNumber", number);
		result.put("operatorId", operator.id);
		result.put("countryName", operator.countryName);
		result.put("amounts", amounts);
		return rpcResult(id, result);
	}

	private Reply topUp(Object id, Account account, Map<String, Object> params) {
		String number = State.digits(String.valueOf(params.get("number")));
		Money.Operator operator = money.operatorFor(number);
		String operatorId = String.valueOf(params.get("operatorId"));
		if (operator == null || !operator.id.equals(operatorId)) {
			return rpcFailure(id, 404, "No such operator for this number");
		}
		Money.TopUpProduct product = null;
		for (Money.TopUpProduct candidate : operator.products) {
			if (candidate.productId.equals(String.valueOf(params.get("productId")))) {
				product = candidate;
			}
		}
		if (product == null) {
			return rpcFailure(id, 404, "No such product");
		}
		if (account.balance.compareTo(product.price) < 0) {
			return rpcFailure(id, 442, "Not enough credit");
		}
		account.balance = account.balance.subtract(product.price);
		money.topUps.add(new Money.TopUp(account.login, number, operator.id, product.productId));
		state.log(account.login + " topped up +" + number + " with " + product.productId);
		return rpcResult(id, true);
	}

	private static Reply rpcResult(Object id, Object result) {
		Map<String, Object> reply = Json.object();
		reply.put("jsonrpc", "2.0");
		reply.put("id", id);
		reply.put("result", result);
		return Reply.json(reply);
	}

	private static Reply rpcError(Object id, int code, String message) {
		Map<String, Object> error = Json.object();
		error.put("code", code);
		error.put("message", message);
		Map<String, Object> reply = Json.object();
		reply.put("jsonrpc", "2.0");
		reply.put("id", id);
		reply.put("error", error);
		return Reply.json(reply);
	}

	/** A call that ran but did not succeed: result false, with the reason as error. */
	private static Reply rpcFailure(Object id, int code, String message) {
		Map<String, Object> error = Json.object();
		error.put("code", code);
		error.put("message", message);
		Map<String, Object> reply = Json.object();
		reply.put("jsonrpc", "2.0");
		reply.put("id", id);
		reply.put("result", false);
		reply.put("error", error);
		return Reply.json(reply);
	}

	// ---- store purchases ----

	Reply transactionId(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			synchronized (money) {
				long id = money.nextTransactionId++;
				money.transactionIds.put(id, account.login);
				return Reply.text(String.valueOf(id));
			}
		}
	}

	@SuppressWarnings("unchecked")
	Reply finalizePurchase(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			Map<String, Object> purchase;
			try {
				Object parsed = GroupChatEndpoints.JsonReader.parse(request.text("d"));
				purchase = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
			} catch (IllegalArgumentException e) {
				purchase = new LinkedHashMap<>();
			}
			String orderId = String.valueOf(purchase.get("orderId"));
			String token = String.valueOf(purchase.get("purchaseToken"));
			Map<String, Object> item = Json.object();
			item.put("orderId", orderId);
			item.put("notificationId", token);
			String failure = null;
			long transaction;
			try {
				transaction = Long.parseLong(String.valueOf(purchase.get("developerPayload")));
			} catch (NumberFormatException e) {
				transaction = -1;
			}
			BigDecimal amount = null;
			String[] product = String.valueOf(purchase.get("productId")).split("_");
			synchronized (money) {
				if (!account.login.equals(money.transactionIds.get(transaction))) {
					failure = "Unknown transaction";
				} else if (money.creditedTransactions.contains(transaction)) {
					failure = "Already credited";
				} else if (product.length != 3 || !product[0].equals("credit")
						|| !product[2].equalsIgnoreCase(account.currency)) {
					failure = "Unknown product";
				} else if (request.text("s").isEmpty()) {
					failure = "Missing signature";
				} else {
					try {
						amount = new BigDecimal(product[1]);
					} catch (NumberFormatException e) {
						failure = "Unknown product";
					}
				}
				if (failure == null) {
					money.creditedTransactions.add(transaction);
					account.balance = account.balance.add(amount);
					state.log(account.login + " bought credit " + amount + " (order " + orderId + ")");
				}
			}
			item.put("status", failure == null ? "0" : "1");
			item.put("message", failure == null ? "" : failure);
			List<Object> reply = new ArrayList<>();
			reply.add(item);
			return Reply.json(reply);
		}
	}

	// ---- referrals and recommendations ----

	Reply service(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			if (!request.text("sm").equals("referral")) {
				return Reply.code(400);
			}
			synchronized (money) {
				money.referrals.computeIfAbsent(account.login, l -> new ArrayList<>()).add(request.text("pm"));
			}
			Map<String, Object> reply = Json.object();
			reply.put("result", true);
			return Reply.json(reply);
		}
	}

	Reply recommend(Request request) {
		synchronized (state) {
			Account account = state.authenticate(request);
			if (account == null) {
				return Reply.code(401);
			}
			if (!request.text("t").equals("pn") || State.digits(request.text("v")).isEmpty()) {
				return Reply.code(400);
			}
			int count;
			synchronized (money) {
				List<String> list = money.recommendations.computeIfAbsent(account.login, l -> new ArrayList<>());
				String number = State.digits(request.text("v"));
				if (!list.contains(number)) {
					list.add(number);
				}
				count = list.size();
			}
			Map<String, Object> reply = Json.object();
			reply.put("result", "ok");
			reply.put("count", count);
			return Reply.json(reply);
		}
	}

	// ---- web pages ----

	static final int[] PAGE_AMOUNTS = {5, 10, 20};

	Reply topUpPage(Request request) {
		synchronized (state) {
			Account account = state.findByLogin(request.text("l"));
			if (account == null || !account.usable()) {
				return html("Top up", "<p>Unknown account.</p>");
			}
			StringBuilder body = new StringBuilder();
			body.append("<p id=\"balance\">Balance: ").append(escape(State.formatMoney(account.balance, account.currency)))
					.append("</p>");
			for (int amount : PAGE_AMOUNTS) {
				body.append("<form method=\"post\" action=\"pay\">")
						.append("<input type=\"hidden\" name=\"l\" value=\"").append(escape(account.login)).append("\">")
						.append("<input type=\"hidden\" name=\"ct\" value=\"").append(escape(account.currency)).append("\">")
						.append("<input type=\"hidden\" name=\"amount\" value=\"").append(amount).append("\">")
						.append("<button type=\"submit\">Pay ").append(escape(State.formatMoney(BigDecimal.valueOf(amount),
								account.currency))).append("</button></form>");
			}
			return html("Top up", body.toString());
		}
	}

	Reply payPage(Request request) {
		synchronized (state) {
			Account account = state.findByLogin(request.text("l"));
			BigDecimal amount;
			try {
				amount = new BigDecimal(request.text("amount"));
			} catch (NumberFormatException e) {
				amount = BigDecimal.ZERO;
			}
			if (account == null || !account.usable() || amount.signum() <= 0
					|| !account.currency.equalsIgnoreCase(request.text("ct"))) {
				return html("Top up", "<p>The payment was refused.</p>");
			}
			account.balance = account.balance.add(amount);
			state.log(account.login + " paid " + amount + " on the web top-up page");
			return new Reply(200, "text/html; charset=utf-8", ("<html><head><meta http-equiv=\"refresh\" "
					+ "content=\"0; url=done#exit\"><title>Paid</title></head><body><p>Paid "
					+ escape(State.formatMoney(amount, account.currency)) + ".</p></body></html>")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	Reply bonusPage(Request request) {
		StringBuilder body = new StringBuilder("<ul>");
		for (State.Bonus bonus : state.getBonuses()) {
			body.append("<li>").append(escape(bonus.type)).append(": top up at least ")
					.append(bonus.minimum).append("</li>");
		}
		return html("Get more", body.append("</ul>").toString());
	}

	private static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + escape(title) + "</title></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}

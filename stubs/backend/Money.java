/*
 * Part of the stand-in for the provider's HTTP API (see BackendServer): what the money screens deal in, besides
 * the accounts' balances (Account.balance): the plans on offer and each account's subscriptions, call and SMS
 * rates, the virtual numbers on offer and those each account holds, mobile top-up operators, store purchases,
 * referrals and recommendations. Configured by the lead's hooks or tests; MoneyEndpoints reads and changes it under
 * the State's lock.
 */
package backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Money {

	/** A plan on offer: minutes (as seconds) for a price, valid for some days. */
	public static final class Plan {
		public final int id;
		public final String name;
		public final String description;
		public final BigDecimal price;
		public final int seconds;
		public final int days;

		public Plan(int id, String name, String description, BigDecimal price, int seconds, int days) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.price = price;
			this.seconds = seconds;
			this.days = days;
		}
	}

	/** An account's plan: seconds left, until when, and whether it renews (false once cancelled). */
	public static final class Subscription {
		public final Plan plan;
		public int secondsLeft;
		public long until;
		public boolean renews = true;

		Subscription(Plan plan) {
			this.plan = plan;
		}
	}

	/** A destination's price per minute (calls) and per message (SMS), for rates and the rate check. */
	public static final class Rate {
		public final String countryIso;
		public final String prefix;
		public final String destination;
		public final BigDecimal callRate;
		public final BigDecimal smsRate;

		public Rate(String countryIso, String prefix, String destination, BigDecimal callRate, BigDecimal smsRate) {
			this.countryIso = countryIso.toLowerCase();
			this.prefix = prefix;
			this.destination = destination;
			this.callRate = callRate;
			this.smsRate = smsRate;
		}
	}

	/** An area virtual numbers can be had in: its numbers start with prefix. */
	public static final class DidArea {
		public final String id;
		public final String countryIso;
		public final String countryName;
		public final String name;
		public final String prefix;
		public final BigDecimal setup;
		public final BigDecimal monthly;

		public DidArea(String id, String countryIso, String countryName, String name, String prefix, BigDecimal setup,
				BigDecimal monthly) {
			this.id = id;
			this.countryIso = countryIso.toLowerCase();
			this.countryName = countryName;
			this.name = name;
			this.prefix = prefix;
			this.setup = setup;
			this.monthly = monthly;
		}
	}

	/** A virtual number held by an account, until a time. */
	public static final class DidNumber {
		public final String number;
		public final DidArea area;
		public long until;

		DidNumber(String number, DidArea area) {
			this.number = number;
			this.area = area;
		}
	}

	/** A mobile operator that can be topped up: the numbers it serves start with prefix. */
	public static final class Operator {
		public final String id;
		public final String countryName;
		public final String prefix;
		public final List<TopUpProduct> products = new ArrayList<>();

		public Operator(String id, String countryName, String prefix) {
			this.id = id;
			this.countryName = countryName;
			this.prefix = prefix;
		}
	}

	/** An amount an operator delivers (productAmount in its currency) for a price in the account's currency. */
	public static final class TopUpProduct {
		public final String productId;
		public final BigDecimal price;
		public final BigDecimal productAmount;
		public final String productCurrency;

		public TopUpProduct(String productId, BigDecimal price, BigDecimal productAmount, String productCurrency) {
			this.productId = productId;
			this.price = price;
			this.productAmount = productAmount;
			this.productCurrency = productCurrency;
		}
	}

	/** A mobile top-up made: number, operator, product. */
	public static final class TopUp {
		public final String login;
		public final String number;
		public final String operatorId;
		public final String productId;

		TopUp(String login, String number, String operatorId, String productId) {
			this.login = login;
			this.number = number;
			this.operatorId = operatorId;
			this.productId = productId;
		}
	}

	final Map<Integer, Plan> plans = new LinkedHashMap<>();
	final Map<String, Map<Integer, Subscription>> subscriptions = new HashMap<>();
	final List<Rate> rates = new ArrayList<>();
	final Map<String, DidArea> didAreas = new LinkedHashMap<>();
	final Map<String, List<DidNumber>> didNumbers = new HashMap<>();
	final Set<String> takenNumbers = new HashSet<>();
	final List<Operator> operators = new ArrayList<>();
	final List<TopUp> topUps = new ArrayList<>();
	/** Store transaction ids issued to each account, and the ids whose purchase has been credited. */
	final Map<Long, String> transactionIds = new HashMap<>();
	final Set<Long> creditedTransactions = new HashSet<>();
	/** Referral texts and recommended numbers each account sent. */
	final Map<String, List<String>> referrals = new HashMap<>();
	final Map<String, List<String>> recommendations = new HashMap<>();
	long nextTransactionId = 1000;

	public synchronized void addPlan(Plan plan) {
		plans.put(plan.id, plan);
	}

	public synchronized void addRate(Rate rate) {
		rates.add(rate);
	}

	public synchronized void addDidArea(DidArea area) {
		didAreas.put(area.id, area);
	}

	public synchronized void addOperator(Operator operator) {
		operators.add(operator);
	}

	/** The plans login is subscribed to, by plan id. */
	public synchronized Map<Integer, Subscription> subscriptionsOf(String login) {
		return subscriptions.computeIfAbsent(login, l -> new LinkedHashMap<>());
	}

	/** The virtual numbers login holds. */
	public synchronized List<DidNumber> numbersOf(String login) {
		return didNumbers.computeIfAbsent(login, l -> new ArrayList<>());
	}

	public synchronized List<TopUp> getTopUps() {
		return new ArrayList<>(topUps);
	}

	public synchronized List<String> recommendationsOf(String login) {
		return new ArrayList<>(recommendations.getOrDefault(login, new ArrayList<>()));
	}

	public synchronized List<String> referralsOf(String login) {
		return new ArrayList<>(referrals.getOrDefault(login, new ArrayList<>()));
	}

	/** The rate whose prefix is the longest one number starts with, or null. */
	synchronized Rate rateFor(String number) {
		Rate best = null;
		for (Rate rate : rates) {
			if (number.startsWith(rate.prefix) && (best == null || rate.prefix.length() > best.prefix.length())) {
				best = rate;
			}
		}
		return best;
	}

	/** The operator whose prefix is the longest one number starts with, or null. */
	synchronized Operator operatorFor(String number) {
		Operator best = null;
		for (Operator operator : operators) {
			if (number.startsWith(operator.prefix) && (best == null || operator.prefix.length() > best.prefix.length())) {
				best = operator;
			}
		}
		return best;
	}
}

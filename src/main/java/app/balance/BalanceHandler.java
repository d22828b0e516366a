/*
 * Holds the latest balance and bonus list, starts fetcher threads on demand, and passes parsed
 * results to registered listeners. The fetcher thread swaps the balance reference under lock, and
 * callers read it under the same lock. The listener set is copy-on-write, so a listener can
 * register or leave during a notification.
 */
package app.balance;

import android.content.Context;

import app.balance.bonus.BonusItem;
import app.balance.bonus.BonusList;

import lib.voip.log.Logger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.IBalanceHandler;

public class BalanceHandler implements IBalanceHandler {
	public final Integer lock = 0;
	public Balance balance = null;
	public BonusList bonusList = new BonusList();
	public CopyOnWriteArraySet<BalanceListener> listeners = new CopyOnWriteArraySet<BalanceListener>();


	@Override
	public Balance getBalance() {
		// On the first call this starts a fetch and returns null at once; the value arrives later
		// through onBalanceChanged.
		if (balance == null) {
			new BalanceFetcher(this).start();
		}
		synchronized (lock) {
			return balance;
		}
	}

	/**
	 * The balance held now, without starting a fetch; null until the first reply.
	 */
	public Balance getHeldBalance() {
		synchronized (lock) {
			return balance;
		}
	}

	@Override
	public void handleAction(Context context, OnAction action, String... params) {
		// Only the action constant at ordinal 1 starts a refetch; every other action is ignored.
		if (action.ordinal() == 1) {
			new BalanceFetcher(this).start();
		}
	}

	@Override
	public void addListener(BalanceListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(BalanceListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public final void parseBalance(JSONObject reply) {
		try {
			// getString throws when bt or bc is missing, so the held balance stays as it was and
			// no listener is called; a missing bv just becomes 0.
			String text = reply.getString("bt");
			double value = reply.optDouble("bv", 0);
			String currencyCode =  reply.getString("bc");

			Balance temp = new Balance(text, value, currencyCode);
			// Only the swap is locked; listeners are called outside the lock with the same object
			// the getters now return.
			synchronized (lock) {
				balance = temp;
			}

			for (BalanceListener listener : listeners) {
				listener.onBalanceChanged(temp);
			}
		} catch (JSONException e) {
			Logger.Default.error("VippieBalance error parsing balance response", e);
		}
	}

	public final void parseBonuses(JSONObject reply) {
		try {
			bonusList.parse(reply);

			CopyOnWriteArrayList<BonusItem> items = bonusList.items;

			for (BalanceListener listener : listeners) {
				listener.onBalanceLoaded(items);
			}
		} catch (JSONException e) {
			Logger.Default.error("VippieBalance error parsing bonus info", e);
		}
	}
}

/*
 * Contract for a balance service: callers trigger a load or refresh through handleAction with an
 * OnAction reason and read the current Balance. Registered listeners receive bonus items and
 * balance changes.
 */
package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import app.balance.Balance;
import app.balance.bonus.BonusItem;

public interface IBalanceHandler {
    void handleAction(Context context, OnAction action, String... urls);

    Balance getBalance();

    void addListener(BalanceListener listener);

    void removeListener(BalanceListener listener);


    public interface BalanceListener {
        void onBalanceLoaded(CopyOnWriteArrayList<BonusItem> link);

        void onBalanceChanged(Balance balance);

    }


    public static enum OnAction {

        ON_REGISTRATION, REFRESH;
    }
}

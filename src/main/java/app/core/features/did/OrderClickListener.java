package app.core.features.did;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import app.core.features.AppComponent;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.did.DidActivity;

/**
 * Asks to confirm the price, then orders a number of the picked area and period. On success the
 * balance and the numbers list are reloaded and the buy section closes; a balance too low for the
 * price (442) is said so.
 */
public class OrderClickListener implements View.OnClickListener {

    public final DidActivity activity;

    public OrderClickListener(DidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final OrderFlow flow = OrderFlow.of(activity);
        if (!flow.isComplete()) {
            return;
        }
        String price = activity.priceCalculator.formatPrice(flow.area, flow.months);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.did_title)
                .setMessage(flow.country.name + ", " + flow.area.name + ": " + price)
                .setPositiveButton(R.string.plan_info_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        order(flow.area.id, flow.months);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    public void order(final String areaId, final int months) {
        DidActivity.setOrderState(activity, 1);
        final DidRepository repository = activity.didRepository;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String number = null;
                int status = 0;
                try {
                    number = repository.order(areaId, months);
                } catch (DidRepository.DidException e) {
                    status = e.status;
                }
                final String bought = number;
                final int failure = status;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DidActivity.setOrderState(activity, 2);
                        if (bought != null) {
                            Toast.makeText(activity, bought, Toast.LENGTH_LONG).show();
                            IBalanceHandler balance = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
                            balance.handleAction(activity, IBalanceHandler.OnAction.REFRESH);
                            DidActivity.setBuySectionVisible(activity, false);
                            activity.numbersLoader.reload();
                        } else if (failure == DidRepository.NOT_ENOUGH_MONEY) {
                            Toast.makeText(activity, R.string.plan_info_not_enough_money, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.plan_info_cannot_connect_with_server, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }, "DidOrder").start();
    }
}

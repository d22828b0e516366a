package app.core.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.balance.CurrencyFormat;

/**
 * Rows of a rates list: the destination, and under it the price per minute (calls) or per message
 * (SMS) in the account's currency.
 */
public class RatesAdapter extends ArrayAdapter<RatesLoader.Rate> {

    public RatesAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    /** Replaces the rows with rates. */
    public void setRates(List<RatesLoader.Rate> rates) {
        setNotifyOnChange(false);
        clear();
        addAll(rates);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RatesLoader.Rate rate = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(rate.destination);
        ((TextView) view.findViewById(android.R.id.text2)).setText(CurrencyFormat.formatWithSymbol(rate.rate));
        return view;
    }
}

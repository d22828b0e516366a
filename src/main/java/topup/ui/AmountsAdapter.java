/*
 * Feeds a list of AmountProduct entries to a ListView, one row per product, with the product
 * amount as the description and the end-user amount as the value. Rows are recycled through a
 * ViewHolder kept in the view's tag, so the child view lookups run only when a row is first
 * inflated.
 */
package topup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.ArrayList;

import unique.packagename.features.transfer.AmountsRow;

public class AmountsAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<AmountProduct> items;

    public static class ViewHolder {
        public TextView description, value;
        public AmountsRow amountsRow;
    }

    public AmountsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null items list, as before the caller assigns it, gives an empty list instead of an
        // exception.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0; AmountFragment reads the selection by position, so the id is not
        // used there.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.amounts_list_row, null);
            holder = new ViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.recharge_row_desc);
            holder.value = (TextView) convertView.findViewById(R.id.recharge_row_value);
            holder.amountsRow = (AmountsRow) convertView.findViewById(R.id.amounts_row);
            // Wired only when the row is inflated; a recycled row keeps this binding and only gets
            // new texts below.
            holder.amountsRow.setRadio((RadioButton) convertView.findViewById(R.id.amounts_radio));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.description.setText(items.get(position).formatProductAmount());
        holder.value.setText(items.get(position).formatEndUserAmount());

        return convertView;
    }
}

/*
 * Shows a plan's tag names, one string per row, in the info screen's list, and reuses each row's
 * TextView through a ViewHolder stored as the row's tag.
 */
package app.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.List;

public class PlanInfoAdapter extends BaseAdapter {

    public List<String> items;
    public LayoutInflater inflater;

    public PlanInfoAdapter(final Context context, final List<String> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its title view is looked up once; a recycled row gets the
        // holder back from its tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout parameters from the row's root are not applied.
            convertView = inflater.inflate(R.layout.plan_info_list_row, null);

            holder.titleView = (TextView) convertView.findViewById(R.id.plan_info_entry_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(items.get(position));

        return convertView;
    }

    public class ViewHolder {
        public TextView titleView;
    }

}

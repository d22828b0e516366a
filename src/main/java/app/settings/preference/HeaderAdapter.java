/*
 * Adapts preference activity headers into list rows built from a layout given by the caller.
 * getView reuses recycled rows through a ViewHolder kept in the view tag and fills in the title
 * and summary. Any header whose title contains "separator" becomes a divider row: the components
 * layout is hidden and the divider layout is shown.
 */
package app.settings.preference;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.List;

public class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
  public static class ViewHolder {
    public TextView title;
    public TextView summary;
    public LinearLayout components;
    public LinearLayout divider;
  }

  public LayoutInflater inflater;
  public int itemLayout;

  public HeaderAdapter(Context context, List<PreferenceActivity.Header> objects, int layout, boolean enable) {
    // Resource id 0 is passed because getView inflates itemLayout itself and never uses the
    // default view of ArrayAdapter.
    super(context, 0, objects);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    itemLayout = layout;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    ViewHolder holder;
    PreferenceActivity.Header header = getItem(position);
    CharSequence headerTit = header.getTitle(getContext().getResources());
    // A null view means there is no recycled row. The child views are looked up once and cached in
    // the tag, so the layout must contain the title, summary, components and divider ids.
    if (view == null) {
      view = inflater.inflate(itemLayout, parent, false);
      holder = new ViewHolder();
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.summary = (TextView) view.findViewById(R.id.summary);
      holder.components = (LinearLayout) view.findViewById(R.id.components);
      holder.divider = (LinearLayout) view.findViewById(R.id.divider);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    // Visibility is reset on every bind, because a recycled row may have been a separator before.
    holder.components.setVisibility(View.VISIBLE);
    holder.divider.setVisibility(View.GONE);
    holder.title.setText(header.getTitle(getContext().getResources()));
    CharSequence summary = header.getSummary(getContext().getResources());
    if (!TextUtils.isEmpty(summary)) {
      holder.summary.setVisibility(View.VISIBLE);
      holder.summary.setText(summary);
    } else {
      holder.summary.setVisibility(View.GONE);
    }

    // The match is on the title text. For example, a header titled "Audio separator" is shown only
    // as the divider row.
    if (headerTit.toString().contains("separator")) {
      holder.components.setVisibility(View.GONE);
      holder.divider.setVisibility(View.VISIBLE);
    }

    return view;
  }
}

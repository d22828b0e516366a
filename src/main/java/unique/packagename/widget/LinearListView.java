package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical LinearLayout that shows every row of a ListAdapter, for short lists that sit inside a
 * ScrollView where a ListView would scroll on its own. The rows are rebuilt whenever the adapter's
 * data changes.
 */
public class LinearListView extends LinearLayout {

    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    /** Lays out one child per adapter row, reusing the child already at that place. */
    private void populate() {
        if (adapter == null) {
            removeAllViews();
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row = adapter.getView(i, old, this);
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(row, i);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }
}

/*
 * Shows the looked-up phone number and the list of top-up amounts, lets the user pick exactly one,
 * and moves on to the confirmation screen. It reads the number and the amount list from the
 * hosting MobileTopUpActivity, which LookupCallback fills before creating this fragment. It writes
 * the chosen AmountProduct back to the activity's selectedOption, where ConfirmFragment reads it.
 */
package topup.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callmama.rcs.R;

import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.IHttpAction;

public class AmountFragment extends TopUpFragment {

    public ImageView flagView;
    public TextView numberView;
    public ListView amountsList;
    public Button confirmButton;

    @Override
    public int getLayoutId() {
        return R.layout.select_amount;
    }

    @Override
    public IHttpAction getRequest() {
        return null;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the framework attaches the view
        // this method returns.
        View view = inflater.inflate(R.layout.select_amount, container, false);

        flagView = (ImageView) view.findViewById(R.id.sel_amnt_flag);
        numberView = (TextView) view.findViewById(R.id.sel_amnt_number);
        MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
        numberView.setText(activity.value);
        amountsList = (ListView) view.findViewById(R.id.sel_amnt_list);
        // Single choice mode means getCheckedItemPosition in the confirm handler returns the one
        // selected row, or INVALID_POSITION when nothing is picked.
        amountsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AmountsAdapter adapter = new AmountsAdapter(getActivity());
        activity = (MobileTopUpActivity) getActivity();
        // The adapter shares the activity's list instead of holding a copy, so it shows whatever
        // LookupCallback stored there.
        adapter.items = activity.items;
        amountsList.setAdapter(adapter);

        confirmButton = (Button) view.findViewById(R.id.sel_amnt_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                final MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();

                int checked = amountsList.getCheckedItemPosition();
                // With no row checked the click does nothing: selectedOption keeps its old value
                // and the screen does not change.
                if (checked != ListView.INVALID_POSITION) {
                    activity.selectedOption = activity.items.get(checked);
                    activity.showFragment(new ConfirmFragment());
                }

            }
        });
        
        return view;
    }
}

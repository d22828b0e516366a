/*
 * Final step of the top-up flow, showing the number and the chosen amount pair after
 * LookupCallback or ResultRunnable reports success. It only reads the activity's value and
 * selectedOption, so both must still be set when it is created. It sends no request, and
 * getRequest returns null.
 */
package topup.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callmama.rcs.R;

import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.IHttpAction;

public class SummaryFragment extends TopUpFragment {

    public TextView numberView;
    public TextView srcAmountView;
    public TextView destAmountView;

    @Override
    public int getLayoutId() {
        return R.layout.transfer_summary;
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
        View view = inflater.inflate(getLayoutId(), container,false);

        final MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();

        String phoneNumber = ((MobileTopUpActivity) getActivity()).value;
        AmountProduct selectedAmount = activity.selectedOption;

        numberView = (TextView) view.findViewById(R.id.summary_number);
        numberView.setText(phoneNumber);

        srcAmountView = (TextView) view.findViewById(R.id.summary_src_amount);
        // Same id pairing as ConfirmFragment: the end-user amount goes in summary_src_amount and
        // the product amount in summary_dest_amount.
        srcAmountView.setText(selectedAmount.formatEndUserAmount());

        destAmountView = (TextView) view.findViewById(R.id.summary_dest_amount);
        destAmountView.setText(selectedAmount.formatProductAmount());

        return view;
    }
}

/*
 * Shows the number and the chosen amount for the user to confirm before purchase. It reads value
 * and selectedOption from MobileTopUpActivity, set earlier by LookupCallback and AmountFragment,
 * so it must come after AmountFragment. Confirm hands off to ConfirmClickListener, which runs the
 * purchase request on a background thread, and back returns to amount selection.
 */
package topup.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callmama.rcs.R;

import unique.packagename.features.transfer.MobileTopUpActivity;
import unique.packagename.http.IHttpAction;

public class ConfirmFragment extends TopUpFragment {

    @Override
    public int getLayoutId() {
        return R.layout.confirm_details_summary;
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

        String phoneNumber = activity.value;
        // selectedOption must be set before this fragment is created; AmountFragment only
        // navigates here after storing a checked row.
        AmountProduct selectedAmount = activity.selectedOption;

        TextView numberView = (TextView) view.findViewById(R.id.summary_number);
        numberView.setText(phoneNumber);

        TextView destView = (TextView) view.findViewById(R.id.summary_src_amount);
        // summary_src_amount gets the end-user amount and summary_dest_amount the product amount,
        // the same pairing SummaryFragment uses.
        destView.setText(selectedAmount.formatEndUserAmount());

        TextView srcView = (TextView) view.findViewById(R.id.summary_dest_amount);
        srcView.setText(selectedAmount.formatProductAmount());

        view.findViewById(R.id.confirm).setOnClickListener(new ConfirmClickListener(this, activity));
        view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back builds a new AmountFragment over the activity's items list, so no row
                // is checked again until the user picks one.
                activity.showFragment(new AmountFragment());
            }
        });

        return view;
    }
}

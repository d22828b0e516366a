package app.core.features.did;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;

import java.util.List;

import unique.packagename.features.did.DidActivity;

/**
 * The account's numbers: the number, and under it its area and expiry date. In edit mode each row
 * has a button that gives the number back.
 */
public class NumbersAdapter extends ArrayAdapter<DidRepository.DidNumber> {

    public final DidActivity activity;
    public boolean editMode;

    public NumbersAdapter(DidActivity activity) {
        super(activity, R.layout.did_number_row);
        this.activity = activity;
    }

    public void setNumbers(List<DidRepository.DidNumber> numbers) {
        setNotifyOnChange(false);
        clear();
        addAll(numbers);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.did_number_row, parent, false);
        }
        final DidRepository.DidNumber number = getItem(position);
        ((TextView) view.findViewById(R.id.did_row_number)).setText(number.number);
        ((TextView) view.findViewById(R.id.did_row_details)).setText(number.area + ", " + number.expires);
        ImageButton release = (ImageButton) view.findViewById(R.id.did_row_release);
        release.setVisibility(editMode ? View.VISIBLE : View.GONE);
        release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release(number);
            }
        });
        return view;
    }

    public void release(final DidRepository.DidNumber number) {
        final DidRepository repository = activity.didRepository != null ? activity.didRepository
                : new DidRepository();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    repository.release(number.number);
                } catch (DidRepository.DidException e) {
                    lib.voip.log.AppLog.Logger.error("NumbersAdapter: cannot release " + number.number, e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Cannot release " + number.number,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                activity.numbersLoader.loadNumbers();
            }
        }, "DidRelease").start();
    }
}

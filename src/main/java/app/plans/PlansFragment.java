/*
 * Shows the plan list screen: it inflates the layout, makes the terms row clickable, and on each
 * resume starts a GetPlansTask whose callback receives this fragment. Picking an item opens the
 * plan detail activity with the chosen Plan under the "key_plan" extra. planAdapter is not
 * assigned in this class, so it must be set before onItemClick runs.
 */
package app.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.callmama.rcs.R;

import app.core.BaseFragment2;

import app.plans.task.GetPlansTask;

import unique.packagename.features.plans.Plan;
import unique.packagename.features.plans.PlanInfoFragmentActivity;

public class PlansFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {


    public PlansAdapter planAdapter;

    public AdapterView.OnItemClickListener itemClickListener;

    public Activity activity;

    public RelativeLayout termsRow;

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.plan_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.plansactivity, container, false);

        termsRow = (RelativeLayout) v.findViewById(R.id.plan_terms_row);

        // Kept for onResume, which passes it to GetPlansTask to host that task's progress dialog.
        activity = getActivity();

        // Published through a field; this method attaches it to no list.
        itemClickListener = this;

        termsRow.setOnClickListener(new FragmentTermsClickListener(this));

        return v;

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes planAdapter, so the adapter must hold the same items the list
        // shows.
        final Plan plan = (Plan) planAdapter.getItem(position);
        Intent i = new Intent(getActivity(),PlanInfoFragmentActivity.class);
        i.putExtra("key_plan",plan);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the fragment requests the plan list again.
        new GetPlansTask(new PlansLoadCallback(this),activity).execute();
    }
}

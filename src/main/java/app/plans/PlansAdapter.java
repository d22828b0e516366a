/*
 * Binds the plans list rows: each row shows address and name, and enabled rows also get active
 * styling and time-left text. The time text comes from plan.imageUrl when cached. Otherwise a
 * GetPlanTask is started with a PlanTimeCallback, which writes the text into the row if the row
 * still shows the same plan and caches it on the plan.
 */
package app.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.List;

import util.StringUtils;

import app.plans.task.GetPlanTask;

import unique.packagename.features.plans.Plan;
import unique.packagename.widget.TextLengthDependantTextView;

public class PlansAdapter extends BaseAdapter
{

	public List<Plan>			plans;
	public LayoutInflater		inflater;
	public Context				context;

	/**
	 * Caches a row's views so recycled rows skip findViewById.
	 */
	public class PlanViewHolder
	{
		public RelativeLayout					root;
		public TextLengthDependantTextView		title;
		public TextLengthDependantTextView		description;
		public ImageView					arrow;
		public TextView					timeLeftText;
		public TextView					activeText;
		/** The plan the row shows now; a recycled row gets another one. */
		public Plan						plan;
	}

	public PlansAdapter(List<Plan> plans, Context context)
	{
		this.plans = plans;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return plans.size();
	}

	@Override
	public Object getItem(int position)
	{
		return plans.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		PlanViewHolder holder;
		Plan plan = plans.get(position);

		if (convertView == null)
		{
			view = inflater.inflate(R.layout.plans_list_row, null);

			holder = new PlanViewHolder();
			holder.root = (RelativeLayout) view.findViewById(R.id.main_plan_row);
			holder.title = (TextLengthDependantTextView) view.findViewById(R.id.plans_row_title);
			holder.description = (TextLengthDependantTextView) view.findViewById(R.id.plans_row_description);
			holder.arrow = (ImageView) view.findViewById(R.id.plans_row_arrow);
			holder.timeLeftText = (TextView) view.findViewById(R.id.plans_row_time_left);
			holder.activeText = (TextView) view.findViewById(R.id.plans_row_text_active);

			// Text size limits are set once per inflated row, since recycled rows keep them.
			holder.description.setMaxSizeInDP(20);
			holder.title.setMaxSizeInDP(20);
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (PlanViewHolder) view.getTag();
		}
		// Set on every bind so PlanTimeCallback can tell whether the row was recycled for another
		// plan before its response arrived.
		holder.plan = plan;
		holder.description.setText(plan.name);
		holder.title.setText(plan.address);

		// Both branches set the same six view properties, since a recycled row carries the
		// previous plan's styling.
		if (plan.enabled)
		{
			holder.root.setBackground(context.getResources().getDrawable(R.drawable.button_shadow_green));
			holder.arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_right_active));
			holder.title.setTextColor(context.getResources().getColor(R.color.plans_text_active));
			holder.description.setTextColor(context.getResources().getColor(R.color.plans_text_active));
			holder.activeText.setVisibility(View.VISIBLE);
			holder.timeLeftText.setVisibility(View.VISIBLE);

			String timeLeftStr = plan.imageUrl;
			// Until a response is cached on the plan, each bind of this row starts another
			// request. PlanTimeCallback stores an empty string on a parse error, so such a plan is
			// fetched again on every bind.
			if (StringUtils.isEmpty(timeLeftStr))
			{
				// Until the response arrives, the row keeps the time text of the plan it showed
				// before.
				GetPlanTask getPlanTask = new GetPlanTask(new PlanTimeCallback(this, holder, plan), plan.id);
				getPlanTask.execute();
			}
			else
			{
				bindTimeLeft(holder, timeLeftStr, plan.description);
			}
		}
		else
		{
			holder.root.setBackgroundResource(R.drawable.button_shadow_white);
			holder.arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_right));
			holder.title.setTextColor(context.getResources().getColor(R.color.plans_text_inactive));
			holder.description.setTextColor(context.getResources().getColor(R.color.plans_text_inactive));
			holder.activeText.setVisibility(View.GONE);
			holder.timeLeftText.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Shared with PlanTimeCallback so both paths format the time text the same way.
	 */
	public final void bindTimeLeft(PlanViewHolder holder, String timeLeftStr, String description) {
		String place = context.getString(R.string.plan_time_left);
		holder.timeLeftText.setText(String.format(place, timeLeftStr, description));
	}
}

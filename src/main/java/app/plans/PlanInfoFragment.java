/*
 * Shows one plan taken from the activity's intent, with a buy, extend or cancel button, the price,
 * time-left text and a list of tag names. onCreateView binds the views and creates the listeners
 * before onViewCreated reads the plan. onViewCreated then either shows cached tags or starts a
 * GetPlanTask whose handler fills the list and the time text. Buy and cancel go through a confirm
 * dialog, and their results reach PlanInfoErrorHandler.
 */
package app.plans;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import java.util.ArrayList;

import util.StringUtils;

import app.core.BaseFragment2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.balance.CurrencyFormat;
import app.plans.task.BuyPlanTask;
import app.plans.task.CancelPlanTask;
import app.plans.task.GetPlanTask;
import app.plans.task.PlanResultListener;

import unique.packagename.features.plans.Plan;

public class PlanInfoFragment extends BaseFragment2
{
	public TextView		buyButton, valueText, descriptionText, timeLeftText;
	public LinearLayout	descriptionLayout;
	public Plan			plan;
	public Context			context;

	public RelativeLayout		 termsRow;

	/**
	 * Receives GetPlanTask results for this plan.
	 */
	public PlanResultListener	fetchListener;
	/**
	 * Receives buy and cancel task results.
	 */
	public PlanResultListener	cancelListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.plan_info_activity, container, false);

		buyButton = (TextView) root.findViewById(R.id.plan_info_row_buy_click_receiver);
		valueText = (TextView) root.findViewById(R.id.plan_info_row_value);
		descriptionText = (TextView) root.findViewById(R.id.plan_info_destrtipction);
		descriptionLayout = (LinearLayout) root.findViewById(R.id.plan_info_row_layout_value_destrtiption);
		timeLeftText = (TextView) root.findViewById(R.id.plan_info_time_left);
		
		 termsRow = (RelativeLayout) root.findViewById(R.id.plan_terms_row);

		context = getActivity();

		buyButton.setOnClickListener(new BuyClickListener(this));
		fetchListener = new PlanInfoSingleHandler(this);
		cancelListener = new PlanInfoErrorHandler(this);
		termsRow.setOnClickListener(new TermsClickListener(this));
		
		return root;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		// Needs the intent to carry extras, and the Parcelable under "key_plan" must be a Plan.
		plan = (Plan) getActivity().getIntent().getExtras().getParcelable("key_plan");

		setTitle(plan.address);
		// Enabled plans get action buttons and time text. Other plans show the buy button, their
		// name as description and the price from plan.longitude, with the time text hidden.
		if (plan.enabled)
			updateActions();
		else
		{
			buyButton.setVisibility(View.VISIBLE);
			descriptionLayout.setVisibility(View.VISIBLE);
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(plan.name);
			timeLeftText.setVisibility(View.GONE);
			valueText.setText(CurrencyFormat.formatAmount(plan.longitude));
		}

		// Null tags mean the list was never loaded, so the plan is fetched; PlanTimeCallback may
		// already have cached the tags from the plans list.
		if (plan.tags == null)
		{
			GetPlanTask getPlanTask = new GetPlanTask(fetchListener, plan.id);
			getPlanTask.execute();
		}
		else
		{
			setListAdapter(new PlanInfoAdapter(context, plan.tags));
		}
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The task runs only if Confirm is pressed; Cancel drops it.
	 */
	public static void showConfirm(PlanInfoFragment outer, BuyPlanTask cancelTask)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(outer.context);
		dialogBuilder.setMessage("Please confirm");
		dialogBuilder.setPositiveButton("Confirm", new ConfirmClickListener(outer, cancelTask));
		dialogBuilder.setNegativeButton("Cancel", new CancelClickListener(outer));
		dialogBuilder.show();

	}

	public static void showMessage(PlanInfoFragment outer, String msg)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(outer.context);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setPositiveButton("OK", new EmptyDialogListener(outer));
		dialogBuilder.show();
	}

	public final void updateActions()
	{
		// A plan that is recommended but not featured gets a red cancel button that confirms a
		// CancelPlanTask. Featured and recommended shows extend and anything else shows buy, both
		// green, with a BuyClickListener and the price.
		if (plan.recommended && plan.featured == false)
		{
			buyButton.setText(R.string.plan_info_cancel);
			buyButton.setBackgroundResource(R.color.red);
			buyButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CancelPlanTask cancelTask = new CancelPlanTask(cancelListener, plan.id, context);
					showConfirm(PlanInfoFragment.this, cancelTask);
				}
			});
		}
		else
		{
			if (plan.featured && plan.recommended)
				buyButton.setText(R.string.plan_info_extend);
			else
				buyButton.setText(R.string.plan_info_buy);
			buyButton.setBackgroundResource(R.color.vippie_green);
			buyButton.setOnClickListener(new BuyClickListener(this));
			valueText.setText(CurrencyFormat.formatAmount(plan.longitude));
		}

		// Every path ends with the description hidden and the time text shown.
		descriptionLayout.setVisibility(View.GONE);
		descriptionText.setVisibility(View.GONE);
		timeLeftText.setVisibility(View.VISIBLE);
		updateTimeLeft();
	}

	public final void updateTimeLeft()
	{
		// imageUrl holds the formatted time text here, not an image address. Null shows nothing;
		// otherwise plan_time_left is filled with the time text and plan.description.
		if (plan.imageUrl == null)
		{
			timeLeftText.setText("");
		}
		else
		{
			String place = context.getString(R.string.plan_time_left);
			timeLeftText.setText(String.format(place, plan.imageUrl, plan.description));
		}
	}

	@Override
	public String getTitle(Context context)
	{
		return null;
	}

	/**
	 * Collects each time plan's "n" string in order; a missing "n" throws and aborts the whole
	 * list.
	 */
	public static ArrayList<String> parseNames(JSONArray timePlans) throws JSONException {
		ArrayList<String> tags;
		tags = new ArrayList<String>();
		for (int ind = 0; ind < timePlans.length(); ind++)
		{
			JSONObject arrayObject;
			arrayObject = timePlans.getJSONObject(ind);
			tags.add(arrayObject.getString("n"));
		}
		return tags;
	}

	// Formats the amount of the first time plan in seconds or minutes
	public static String formatTimeLeft(Context context, JSONArray timePlans) throws JSONException {
		String result = "";
		// An empty array gives an empty string.
		if (timePlans.length() > 0)
		{
			JSONObject arrayObject;
			arrayObject = (JSONObject) timePlans.get(0);
			int amountSec = arrayObject.getInt("as");
			String useType = arrayObject.getString("ut");
			String fixType = arrayObject.getString("ft");
			// Example: as=30 with ut "ss" and ft "mm" sets lessMinute, integer division gives 0,
			// and the result is "< 1" plus plan_min. as=90 with the same types gives 1 plus
			// plan_min.
			boolean lessMinute = useType.equals("ss") && (amountSec < 60) && (amountSec != 0);
			// When the types differ and the fixed type is "ss", the amount is multiplied by 60, so
			// ut "mm" with as=5 gives 300 plus plan_sec. Any other fixed type divides by 60. Equal
			// types convert only when both are empty.
			if (fixType.equals(useType) == false)
			{
				if (fixType.equals("ss"))
					amountSec *= 60;
				else
					amountSec /= (60);
			}
			else if (StringUtils.isEmpty(fixType))
				amountSec /= (60);

			if (fixType.equals("ss"))
				result = amountSec + " " + context.getString(R.string.plan_sec);
			else
			{
				if (lessMinute)
				{
					amountSec += 1;
					result = "< " + amountSec + " " + context.getString(R.string.plan_min);
				}
				else
					result = amountSec + " " + context.getString(R.string.plan_min);
			}

		}
		return result;
	}

}

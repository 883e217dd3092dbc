/*
 * Lists membership plans, one row per Plan, with the plan's name, price and details. Rows are
 * recycled through a tag holder that keeps the row's text views. The name and price are each shown
 * under a label line, while the details text is shown as given.
 */
package com.dalvivik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvivik.app.R;
import com.dalvivik.app.model.Plan;

import java.util.ArrayList;

public class MemberPlanListAdapter extends BaseAdapter {
	private ArrayList<Plan> plans;
	private LayoutInflater inflater;

	public MemberPlanListAdapter (Context context, ArrayList<Plan> plans){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.plans = plans;
	}

	@Override
	public int getCount() {
		// The count follows the plans list passed to the constructor, which is held without
		// copying.
		return plans.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Nullable
	@Override
	public CharSequence[] getAutofillOptions() {
		return new CharSequence[0];
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		MemberPlanRowHolder holder;
		if (view == null) {
			// The row is inflated without attaching it to the parent, and its views are found once
			// and cached in the tag.
			view = inflater.inflate(R.layout.membership_row, viewGroup, false);
			holder = new MemberPlanRowHolder();
			holder.nameView = view.findViewById(R.id.plan_name);
			holder.priceView = view.findViewById(R.id.plan_price);
			holder.detailsView = view.findViewById(R.id.plan_details);
			holder.buyNowView = view.findViewById(R.id.plan_buynow);
			view.setTag(holder);
		} else {
			holder = (MemberPlanRowHolder) view.getTag();
		}

		// Each label sits on its own line above the value. For example, a price of "499" shows "
		// Price:" and then, on the next line, two spaces, the rupee sign and 499.
		holder.nameView.setText(String.format("Plan:\n %s", plans.get(position).getpName()));
		holder.priceView.setText(String.format(" Price:\n  \u20B9%s", plans.get(position).getpPrice()));
		holder.detailsView.setText(plans.get(position).getpDetails());

		return view;
	}

	private static class MemberPlanRowHolder {
		private TextView nameView;
		private TextView priceView;
		private TextView detailsView;
		private TextView buyNowView;
	}
}

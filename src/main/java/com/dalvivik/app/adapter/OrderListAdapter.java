/*
 * Lists past Order records, one row per order, with the membership plan, the amount, the payment
 * id and the payment date, each shown after a text label. Rows are recycled through a tag holder
 * that caches the four text views, and all four are written on every bind.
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
import com.dalvivik.app.model.Order;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
	private ArrayList<Order> orders;
	private LayoutInflater inflater;

	public OrderListAdapter (Context context, ArrayList<Order> orders){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.orders = orders;
	}

	@Override
	public int getCount() {
		// The count follows the orders list given to the constructor.
		return orders.size();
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
		OrderRowHolder holder;
		if (view == null) {
			// The four text views are looked up only when a fresh row is inflated, then kept in
			// the tag for reuse.
			view = inflater.inflate(R.layout.orderlist_row, viewGroup, false);
			holder = new OrderRowHolder();
			holder.planView = view.findViewById(R.id.tv_plan);
			holder.amountView = view.findViewById(R.id.tv_amount);
			holder.payIdView = view.findViewById(R.id.tv_payid);
			holder.payDateView = view.findViewById(R.id.tv_paydate);
			view.setTag(holder);
		} else {
			holder = (OrderRowHolder) view.getTag();
		}

		// "%s%s" only joins the label and the value. For example, an amount of 499 shows "Amount:
		// 499", and a null value prints as "null" because String.format renders null that way. All
		// four lines are set on each call, so a recycled row keeps no stale order data.
		holder.planView.setText(String.format("%s%s", "Membership: ", orders.get(position).getMembership_Plan()));
		holder.amountView.setText(String.format("%s%s", "Amount: ", orders.get(position).getAmount()));
		holder.payIdView.setText(String.format("%s%s", "Payment id: ", orders.get(position).getPayment_Id()));
		holder.payDateView.setText(String.format("%s%s", "Payment Date: ", orders.get(position).getPayment_Date()));

		return view;
	}

	private static class OrderRowHolder {
		private TextView planView;
		private TextView amountView;
		private TextView payIdView;
		private TextView payDateView;
	}
}

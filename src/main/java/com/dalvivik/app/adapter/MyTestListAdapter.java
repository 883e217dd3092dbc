/*
 * Shows a list of test titles, one plain string per row, with a single text view. Rows are
 * recycled through a tag holder, and the position is used as the row id.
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

import java.util.ArrayList;

public class MyTestListAdapter extends BaseAdapter {
	private ArrayList<String> tests;
	private LayoutInflater inflater;

	public MyTestListAdapter (Context context, ArrayList<String> tests){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tests = tests;
	}

	@Override
	public int getCount() {
		// The count is read from the caller's list on each call, so it reflects any changes to
		// that list.
		return tests.size();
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
		MyTestRowHolder holder;
		// A row is inflated only when no recycled view is offered; its text view is then cached in
		// the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.testlist_row, viewGroup, false);
			holder = new MyTestRowHolder();
			holder.titleView = view.findViewById(R.id.testTitle);
			view.setTag(holder);
		} else {
			holder = (MyTestRowHolder) view.getTag();
		}
		// The title is set on every bind so a recycled row never keeps its old text.
		holder.titleView.setText(tests.get(position));
		return view;
	}

	private static class MyTestRowHolder {
		private TextView titleView;
	}
}

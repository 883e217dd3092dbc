/*
 * Supplies a fixed ten-entry navigation drawer menu in which each row shows a title with its icon
 * drawn to the left of the text. The titles and icons arrays are parallel and are read with the
 * same position, so an entry added to one must be added to the other at the same index. Rows are
 * recycled through a tag holder that keeps only the title view.
 */
package com.dalvivik.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvivik.app.R;

public class DrawerListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * getCount uses this array's length, so it sets how many rows appear; for example, position 3
	 * shows "Preparation" with icons[3].
	 */
	private String[] titles = {"My Bookmark", "Profile", "Test Series", "Preparation",
			"One-Liner Material", "Video", "Wallet", "Membership", "Useful Tips",
			"My Tests"};
	/**
	 * This array must be at least as long as titles, or getView throws
	 * ArrayIndexOutOfBoundsException for the last rows.
	 */
	private int[] icons = { R.drawable.ic_bookmark, R.drawable.ic_profile,
			R.drawable.ic_test_series, R.drawable.ic_test_series, R.drawable.ic_dashboard, R.drawable.ic_video,
			R.drawable.ic_wallet, R.drawable.ic_membership, R.drawable.ic_notification,
			R.drawable.ic_test_series};
	private LayoutInflater inflater;

	public DrawerListAdapter(Context context){
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return titles.length;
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
		DrawerRowHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.drawer_menulist_row, viewGroup, false);
			holder = new DrawerRowHolder();
			holder.titleView = view.findViewById(R.id.menu_Title);
			view.setTag(holder);
		} else {
			holder = (DrawerRowHolder) view.getTag();
		}
		holder.titleView.setText(titles[position]);

		// The icon becomes the TextView's left compound drawable, sized to its intrinsic bounds,
		// so the row needs no separate ImageView. Because it is set on every call, it replaces the
		// icon a recycled row showed before.
		Drawable img = context.getResources().getDrawable(icons[position]);

		holder.titleView.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

		return view;
	}

	private static class DrawerRowHolder {
		private TextView titleView;
	}
}

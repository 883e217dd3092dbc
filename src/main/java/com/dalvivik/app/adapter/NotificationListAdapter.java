/*
 * Shows notification messages as a list, one string per row in a single text view. The list passed
 * in is kept by reference, and rows are recycled through a tag holder that caches the text view.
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

public class NotificationListAdapter extends BaseAdapter {
	private ArrayList<String> notifications;
	private LayoutInflater inflater;

	public NotificationListAdapter (Context context, ArrayList<String> notifications){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.notifications = notifications;
	}

	@Override
	public int getCount() {
		// The row count is the current size of the shared notifications list.
		return notifications.size();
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
		NotificationRowHolder holder;
		// When there is no recycled view, a new row is inflated unattached and its text view is
		// cached; otherwise the cached holder is reused.
		if (view == null) {
			view = inflater.inflate(R.layout.notificationlist_row, viewGroup, false);
			holder = new NotificationRowHolder();
			holder.titleView = view.findViewById(R.id.menu_Title);
			view.setTag(holder);
		} else {
			holder = (NotificationRowHolder) view.getTag();
		}
		// The text is set on every call, so recycled rows show the current message.
		holder.titleView.setText(notifications.get(position));
		return view;
	}

	private static class NotificationRowHolder {
		private TextView titleView;
	}
}

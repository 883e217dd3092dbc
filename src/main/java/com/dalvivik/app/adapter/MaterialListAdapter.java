/*
 * Shows Material entries as rows with a subject, a line of text and an optional image. Unlike most
 * of the list adapters here, getItem returns the real Material, so callers can read the selected
 * entry by position. Rows are recycled through a tag holder, and every field, including the image
 * view's visibility, is set again on each bind.
 */
package com.dalvivik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvivik.app.R;
import com.dalvivik.app.model.Material;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MaterialListAdapter extends BaseAdapter {
	private ArrayList<Material> materials;
	private LayoutInflater inflater;

	public MaterialListAdapter (Context context, ArrayList<Material> materials){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.materials = materials;
	}

	@Override
	public int getCount() {
		return materials.size();
	}

	@Override
	public Material getItem(int position) { return materials.get(position); }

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
		MaterialRowHolder holder;
		// A new row is inflated only when there is no recycled view; its three child views are
		// looked up once and kept in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.materiallist_row, viewGroup, false);
			holder = new MaterialRowHolder();
			holder.imageView = view.findViewById(R.id.iv_categoryIcon);
			holder.subjectView = view.findViewById(R.id.mat_Subject);
			holder.linesView = view.findViewById(R.id.mat_Lines);
			view.setTag(holder);
		} else {
			holder = (MaterialRowHolder) view.getTag();
		}

		holder.subjectView.setText(materials.get(position).getmSubject());
		holder.linesView.setText(materials.get(position).getmLine());

		// An image address that contains "blank" anywhere marks a material with no picture, so the
		// image view is hidden with GONE, which frees its space, and nothing is loaded. Visibility
		// is set in both branches because a recycled row may still hold the state of the material
		// it showed before.
		if(materials.get(position).getmImage().contains("blank")) {
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.imageView.setVisibility(View.VISIBLE);
			Picasso.get().load(materials.get(position).getmImage()).into(holder.imageView);
		}
		return view;
	}

	private static class MaterialRowHolder {
		private TextView subjectView;
		private TextView linesView;
		private ImageView imageView;
	}
}

/*
 * Feeds an AdapterView one row per Category, showing the category name and an image that Picasso
 * loads from the category's image address. The list given to the constructor is kept as is, so the
 * row count and row contents follow whatever that list holds when the view asks. getView reuses
 * recycled rows by keeping their child views in a holder stored as the row's tag.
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
import com.dalvivik.app.model.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {

    private ArrayList<Category> categories;
    private LayoutInflater inflater;

    public CategoryListAdapter (Context context, ArrayList<Category> categories){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // The count is read from the shared list on each call, so changes to the list show up
        // after the view is told to refresh.
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so ids are not stable if the list is reordered.
        return position;
    }

    @Nullable
    @Override
    public CharSequence[] getAutofillOptions() {
        return new CharSequence[0];
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        CategoryRowHolder holder;
        // A null view means there is no recycled row, so a new one is inflated without attaching
        // it to the parent and its two child views are looked up once; otherwise the holder saved
        // in the tag is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.categorylist_row, viewGroup, false);
            holder = new CategoryRowHolder();
            holder.iconView = view.findViewById(R.id.iv_categoryIcon);
            holder.titleView = view.findViewById(R.id.menu_Title);
            view.setTag(holder);
        } else {
            holder = (CategoryRowHolder) view.getTag();
        }
        holder.titleView.setText(categories.get(position).getCategory_name());

        // The icon is set on every bind, so a recycled row shows this category's image rather than
        // the one it had before.
        Picasso.get().load(categories.get(position).getCategory_image()).into(holder.iconView);
        return view;
    }

    private static class CategoryRowHolder {
        private ImageView iconView;
        private TextView titleView;
    }
}

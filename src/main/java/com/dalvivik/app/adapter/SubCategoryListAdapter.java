/*
 * Feeds a list of Category objects to an AdapterView, with one categorylist_row per entry showing
 * the category name and an image loaded by Picasso. getView inflates a row only when no recycled
 * view is offered, and it stores a CategoryViewHolder in the view's tag. Recycled rows then reuse
 * the cached child lookups, and only the text and image are rebound.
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

public class SubCategoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Caller's list held by reference; getCount and getView read it directly on every call.
     */
    private ArrayList<Category> categories;

    public SubCategoryListAdapter(Context context, ArrayList<Category> categories){
        inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
    }
    @Override
    public int getCount() {
        return categories.size();
    }

    @Nullable
    @Override
    public CharSequence[] getAutofillOptions() {
        return new CharSequence[0];
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        CategoryViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.categorylist_row,viewGroup,false);

            holder = new CategoryViewHolder();

            holder.icon = view.findViewById(R.id.iv_categoryIcon);
            holder.title = view.findViewById(R.id.menu_Title);
            // Set once per inflated row, and recycled rows keep it; a TextView must be selected
            // for marquee scrolling when its ellipsize mode is marquee.
            holder.title.setSelected(true);
            view.setTag(holder);

        }else{
            holder =(CategoryViewHolder)view.getTag();
        }
        holder.title.setText(categories.get(position).getCategory_name());
        // Picasso cancels any pending load into the same recycled ImageView before starting this
        // one.
        Picasso.get().load(categories.get(position).getCategory_image()).into(holder.icon);

        return view;
    }
    private static class CategoryViewHolder{
        private ImageView icon;
        private TextView title;
    }
}

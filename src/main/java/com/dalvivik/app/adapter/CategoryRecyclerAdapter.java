/*
 * Binds a list of category name strings to a RecyclerView. getItemCount reports the list size,
 * onCreateViewHolder inflates a subcategory row from the stored context, and onBindViewHolder sets
 * the image and text of the holder for a position.
 */
package com.dalvivik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryRecyclerAdapter extends RecyclerView.Adapter<CategoryRecyclerAdapter.ViewHolder> {

    public Context mContext;
    private ArrayList<String> categoryNames;


    public CategoryRecyclerAdapter(Context mContext, ArrayList<String> categoryNames) {
        this.mContext = mContext;
        this.categoryNames = categoryNames;
    }

    @Override
    public int getItemCount() {
        // The count is read from the list passed to the constructor, so it tracks that list as it
        // stands when the RecyclerView asks.
        return categoryNames.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        String category = categoryNames.get(position);
        Picasso.get().load("").into(viewHolder.iv_category);
        viewHolder.tv_CategoryName.setText("");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches each row itself when it lays it
        // out.
        View view = LayoutInflater.from(mContext).inflate(R.layout.subcategory_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * As a non-static inner class, each holder keeps a reference to its adapter; the image and
     * text views are found once per row and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView iv_category;
        public TextView tv_CategoryName;

        public ViewHolder(View itemView) {
            super(itemView);

            iv_category = itemView.findViewById(R.id.iv_category);
            tv_CategoryName = itemView.findViewById(R.id.tv_CategoryName);
        }

    }

}

package com.dalvivik.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class DrawerMenuListView extends ListView {

	ViewGroup.LayoutParams params;
	private int lastCount = 0;

	public DrawerMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Grow the list to fit all rows, using the first row's height, once a row is laid out
		if (getCount() != lastCount && getChildCount() > 0) {
			// Uses the first row's height plus 1 pixel per row; with 5 rows of 40 the height
			// becomes 205. Assumes rows share one height.
			int rowHeight = getChildAt(0).getHeight() + 1;
			lastCount = getCount();
			params = getLayoutParams();
			params.height = getCount() * rowHeight;
			setLayoutParams(params);
		}

		super.onDraw(canvas);
	}
}

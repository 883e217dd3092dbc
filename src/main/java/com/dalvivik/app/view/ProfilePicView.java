/*
 * An ImageView subclass with only the XML inflation constructor and no added behaviour.
 */
package com.dalvivik.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The drawer header's profile picture.
 */
public class ProfilePicView extends ImageView {

	public ProfilePicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

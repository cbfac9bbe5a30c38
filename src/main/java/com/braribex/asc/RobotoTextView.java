/*
 * Reads the fontFamily styleable value once, in the constructor, and sets one of two asset
 * typefaces through TypefaceUtils; any other value, or none, keeps the default typeface.
 */
package com.braribex.asc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that applies a Roboto typeface loaded from the assets, chosen by its font family attribute.
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, 0, 0);
		// The finally block recycles the TypedArray even if loading a typeface throws.
		try {
			String fontFamily = a.getString(R.styleable.RobotoTextView_fontFamily); 
			// Putting the constant first means a missing attribute (null) cannot throw here.
			if (FONT_FAMILY_ROBOTO_LIGHT.equals(fontFamily)) {
				setTypeface(TypefaceUtils.getTypeface(context, TypefaceUtils.ROBOTO_LIGHT));
			} else if (FONT_FAMILY_ROBOTO_CONDENSED.equals(fontFamily)) {
				setTypeface(TypefaceUtils.getTypeface(context, TypefaceUtils.ROBOTO_CONDENSED));
			}
		} finally {
			a.recycle();
		}
	}

	public static final String FONT_FAMILY_ROBOTO_LIGHT = "sans-serif-light";
	public static final String FONT_FAMILY_ROBOTO_CONDENSED = "sans-serif-condensed"; 
}

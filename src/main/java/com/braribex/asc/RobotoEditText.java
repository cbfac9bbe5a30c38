/*
 * An AppCompatEditText that adds nothing beyond the two-argument constructor used for layout
 * inflation.
 */
package com.braribex.asc;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class RobotoEditText extends AppCompatEditText {

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

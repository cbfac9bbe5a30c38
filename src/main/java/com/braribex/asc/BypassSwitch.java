/*
 * A Switch that starts checked each time it is created from layout attributes.
 */
package com.braribex.asc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class BypassSwitch extends Switch {

    public BypassSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(true);
    }
}

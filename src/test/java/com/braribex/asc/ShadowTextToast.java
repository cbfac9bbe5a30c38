package com.braribex.asc;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host behaviour: a phone at target 29 gives a text toast a view with android.R.id.message, which
 * the app centres; Robolectric's shadow gives it none.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected View getView() {
        View view = super.getView();
        if (view == null) {
            view = new TextView(RuntimeEnvironment.getApplication());
            view.setId(android.R.id.message);
        }
        return view;
    }
}

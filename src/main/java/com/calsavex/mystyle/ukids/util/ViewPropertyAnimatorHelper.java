package com.calsavex.mystyle.ukids.util;

import android.view.View;

/**
 * Enlarges a view while it has the focus and brings it back to its size when it loses it.
 */
public class ViewPropertyAnimatorHelper {

    private static final float FOCUS_SCALE = 1.1f;

    private static final long DURATION = 200L;

    public void startViewPropertyAnimator(View view, boolean hasFocus) {
        if (view == null) {
            return;
        }
        float scale = hasFocus ? FOCUS_SCALE : 1.0f;
        view.animate().cancel();
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
    }
}

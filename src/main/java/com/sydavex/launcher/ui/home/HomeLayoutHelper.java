/*
 * Adds a view to the home screen with absolute pixel geometry, choosing between a full-width
 * layout and one placed by TvScreenScaler.
 */
package com.sydavex.launcher.ui.home;

import android.view.View;
import android.widget.FrameLayout;

import com.sydavex.launcher.ui.TvScreenScaler;

public final class HomeLayoutHelper {
    // Views that start at the left edge and span at least 1920 px get a widened width; others are placed by the scaler.
    public static void addScaledView(HomeScreen homeScreen, View view, int left, int topMargin, int width, int height) {
        // For example, left 100 and width 1920, or left 0 and width 1280, takes this branch. Only
        // left 0 with a width of 1920 or more is widened.
        if (left != 0 || width < 1920) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = TvScreenScaler.ScaleMath.INSTANCE.mapLeftEdge(left, width);
            layoutParams.topMargin = topMargin;
            homeScreen.addView(view, layoutParams);
            return;
        }
        // The widened view stays pinned at margin 0, and only its width is adjusted.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(TvScreenScaler.ScaleMath.INSTANCE.adjustForExtraWidth(width), height);
        layoutParams2.leftMargin = 0;
        layoutParams2.topMargin = topMargin;
        homeScreen.addView(view, layoutParams2);
    }
}

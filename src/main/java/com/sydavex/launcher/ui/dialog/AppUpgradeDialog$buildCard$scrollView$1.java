/*
 * Provides a ScrollView for the upgrade dialog's card that never measures taller than 240 px, so
 * long text scrolls inside it.
 */
package com.sydavex.launcher.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class AppUpgradeDialog$buildCard$scrollView$1 extends ScrollView {
    public AppUpgradeDialog$buildCard$scrollView$1(Context context) {
        super(context);
    }

    // Height is capped at 240 px.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE is the AT_MOST mode, so shorter content keeps its own height. The
        // parent's height spec is ignored, and the width spec is passed on unchanged.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(240, Integer.MIN_VALUE));
    }
}

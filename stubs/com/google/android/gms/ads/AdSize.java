/*
 * Stand-in for Google Mobile Ads' AdSize (ad services are not rebuilt here): BANNER is 320x50 dp;
 * SMART_BANNER spans the screen's width and is 32, 50 or 90 dp high by the screen's height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int mWidthDp;
    private final int mHeightDp;

    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = mHeightDp;
        if (this == SMART_BANNER) {
            float screenHeightDp = metrics.heightPixels / metrics.density;
            heightDp = screenHeightDp <= 400 ? 32 : (screenHeightDp <= 720 ? 50 : 90);
        }
        return (int) (heightDp * metrics.density + 0.5f);
    }
}

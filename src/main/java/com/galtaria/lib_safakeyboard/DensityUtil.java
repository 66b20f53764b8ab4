package com.galtaria.lib_safakeyboard;

import android.content.Context;

/**
 * Sizes given for a 360 x 640 dp design screen, scaled to this screen in pixels.
 */
public class DensityUtil {

    private static final float DESIGN_WIDTH_DP = 360f;
    private static final float DESIGN_HEIGHT_DP = 640f;

    // 按屏幕宽度适配
    public static int dp2px_WidthAdaptive(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH_DP);
    }

    // 按屏幕高度适配
    public static int dp2px_HeightAdaptive(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().heightPixels / DESIGN_HEIGHT_DP);
    }
}

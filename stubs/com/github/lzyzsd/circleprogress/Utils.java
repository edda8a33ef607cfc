// Stand-in for the circle-progress library's Utils (com.github.lzyzsd.circleprogress.Utils):
// unit conversions. Written from this app's calls.
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;
import android.util.TypedValue;

public final class Utils
{
    private Utils() {}

    public static float dp2px(Resources resources, float dp)
    {
        return dp * resources.getDisplayMetrics().density;
    }

    public static float sp2px(Resources resources, float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }
}

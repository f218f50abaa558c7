package com.garvevo.chtrasschilat;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public class ThemeUtils {

    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
        }
        return -1;
    }

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The theme's primary text colour, drawn on the theme's primary colour.
     */
    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or defaultColor when the theme has none.
     */
    static int getSecondaryColor(Context context, int defaultColor) {
        int color = getColor(context, android.R.attr.textColorSecondary);
        return color != -1 ? color : defaultColor;
    }

    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}

package com.rennono.LoveBirdSounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resource ids from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the colour attr has in the context's theme (a colour state list gives its default
     * colour), 0 when the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * @return the resource (for example a style) attr points at in the context's theme, 0 when
     * none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * @return a new theme: the context's theme with the style themeResId applied over it.
     */
    public static Resources.Theme createTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * @return the theme's primary text colour, -1 when it has none.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * @return the theme's secondary text colour, a softer tone of its text, or defaultColor when
     * it has none.
     */
    public static int getTintColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * @return the colour attr has in theme (a colour state list gives its default colour), or
     * defaultColor when the theme lacks it.
     */
    public static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}

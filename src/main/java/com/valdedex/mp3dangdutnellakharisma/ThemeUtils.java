/*
 * Looks up attributes on the context's theme and turns them into ids or colour ints, with 0 or a
 * caller's fallback when the theme lacks them.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeUtils {

    /**
     * The resource id the theme gives the attribute, 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference attribute is not followed, so data holds the
        // referenced resource id itself.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // When the resolved value still names a resource, such as a colour state list, it is
        // loaded through the theme; otherwise data is the colour itself.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context context) {
        // Returns 0, fully transparent, when the theme has no colorPrimary.
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when it has none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }
}

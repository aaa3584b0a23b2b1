/*
 * Gives the app's name from its string resource and its theme color from ThemeUtils' primary
 * color.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.content.Context;

public class AppInfo {
    public static int getThemeColor(Context context) {
        return ThemeUtils.getPrimaryColor(context);
    }

    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}

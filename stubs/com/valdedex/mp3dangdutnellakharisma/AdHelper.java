/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Both static methods ignore their arguments and return immediately.
 */
public class AdHelper {
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}

/*
 * Serves as the base class of the app's screens: onCreate installs each screen's layout through an
 * abstract hook, and subclasses answer abstract queries about their title, type, window color,
 * parent screens and toolbar. ParentChecker reads a screen's parent class names to tell whether
 * any of them can be loaded.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through the abstract
 * setContentView() before a subclass looks its views up; the title goes to the action bar.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether any of a screen's parent screens is a class this app holds.
     */
    public static class ParentChecker {
        /**
         * Returns true at the first parent name Class.forName can load; an activity of another
         * class, or an empty array, gives false.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Only the menu reaches the platform callback, so the result is whatever the platform's
     * default gives.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onDelayedAdLoad and onToolbarSwatchReady are empty hooks that a subclass overrides to react;
     * the base class does nothing with them.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

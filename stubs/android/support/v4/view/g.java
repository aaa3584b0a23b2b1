/*
 * Stand-in for the support library's menu item helper, which no registry serves under this name:
 * b shows an indeterminate progress bar as the item's action view, a takes it away.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.valdedex.mp3dangdutnellakharisma.R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}

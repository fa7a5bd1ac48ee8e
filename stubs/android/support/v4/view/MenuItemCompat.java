// Stand-in for the support library's MenuItemCompat (com.android.support is not served here):
// expands and collapses a menu item's action view (the refresh item's spinner) through the
// framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}

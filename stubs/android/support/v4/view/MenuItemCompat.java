// Stand-in for the support library's MenuItemCompat (com.android.support is not served here), under
// the obfuscated member names the code calls: b expands a menu item's action view (the refresh
// item's spinner), a collapses it; both hand on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

/*
 * Shows the screens named in R.array.start_screens by their manifest labels and opens the one
 * chosen. The labels come from PackageManager in the same order as the names, so one list position
 * indexes both arrays.
 */
package com.soltevo.carole_samaha;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens that R.array.start_screens names, by the titles the manifest
 * gives them, and opens the one chosen.
 */
public class MainActivity extends ListActivity {
    /**
     * Set in onCreate, before any click.
     */
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.start_screens);
        String[] titles = new String[screens.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < screens.length; i++) {
            try {
                titles[i] = packageManager.getActivityInfo(new ComponentName(this, screens[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A screen missing from the manifest stops the start screen at launch instead of
                // showing a blank entry.
                throw new IllegalStateException("Not in the manifest: " + screens[i], e);
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The adapter has exactly screens.length rows, so position is always a valid index here.
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}

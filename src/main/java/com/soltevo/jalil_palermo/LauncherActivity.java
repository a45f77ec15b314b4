/*
 * Shows the titles of the audio screens in a plain list and starts the screen whose row is tapped.
 * SCREENS and TITLES are parallel arrays: the list is built from TITLES, and a tapped row's
 * position is used directly as an index into SCREENS, so both must keep the same length and the
 * same order.
 */
package com.soltevo.jalil_palermo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the chosen one. Every screen
 * names it as its parent.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Activities opened from the list, in row order; entry i belongs with TITLES[i].
     */
    static final Class<?>[] SCREENS = {
            Audio573464.class,
            Audio573468.class,
            Audio573471.class,
            Audio573474.class,
            Audio573477.class,
            Audio573479.class,
            Audio573480.class,
            Audio573482.class,
            Audio573484.class,
            Audio573486.class,
            Audio573487.class,
            Audio573489.class,
            Audio573490.class,
            Audio573492.class,
            Audio573493.class,
    };
    /**
     * String resources for the row labels; their count sets how many rows the list has.
     */
    static final int[] TITLES = {
            R.string.Audio573464_activity_title,
            R.string.Audio573468_activity_title,
            R.string.Audio573471_activity_title,
            R.string.Audio573474_activity_title,
            R.string.Audio573477_activity_title,
            R.string.Audio573479_activity_title,
            R.string.Audio573480_activity_title,
            R.string.Audio573482_activity_title,
            R.string.Audio573484_activity_title,
            R.string.Audio573486_activity_title,
            R.string.Audio573487_activity_title,
            R.string.Audio573489_activity_title,
            R.string.Audio573490_activity_title,
            R.string.Audio573492_activity_title,
            R.string.Audio573493_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are resolved once per creation, so they follow the configuration the activity
            // was created with.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, which is also the TITLES index, so SCREENS[position]
                // is the screen that the tapped row names.
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
    }
}

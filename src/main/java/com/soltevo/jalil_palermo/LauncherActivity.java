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

    static final Class<?>[] SCREENS = {
            Audio573464.class,
            Audio573490.class,
            Audio573474.class,
            Audio573493.class,
    };
    static final int[] TITLES = {
            R.string.Audio573464_activity_title,
            R.string.Audio573490_activity_title,
            R.string.Audio573474_activity_title,
            R.string.Audio573493_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
    }
}

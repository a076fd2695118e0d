package com.mivorio.dev842139.app960923;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped. It is the parent
 * screen that every screen names in R.array.activity_000_classes.
 */
public class MainActivity extends ListActivity {
    static final Class<?>[] SCREENS = {Website727160.class, Facebook68754.class, Audio521276.class};
    static final int[] TITLES = {R.string.Website727160_activity_title, R.string.Facebook68754_activity_title, R.string.Audio521276_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}

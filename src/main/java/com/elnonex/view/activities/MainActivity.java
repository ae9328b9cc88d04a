/*
 * Hosts the two tabs and an overlay container that are never visible together. A back-stack
 * listener switches between them: any entry shows the container and hides the pager. Overlays are
 * opened through showOverlay, which keeps at most one entry on the stack, so a single back press
 * always returns to the tabs. The settings and about items open separate activities.
 */
package com.elnonex.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elnonex.view.R;
import com.elnonex.view.adapters.FragmentsSwipeAdapter;
import com.elnonex.view.fragments.MapViewFragment;
import com.elnonex.view.fragments.ParkingSpotsFragment;

/**
 * The launcher: History and Summary tabs over a ViewPager. The detailed map stays alive, hidden,
 * so it follows the selected trip; the Map and Parking spots items show their screens over the
 * pager.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {
    /**
     * Tag used to find the retained map fragment again after the activity is recreated.
     */
    private static final String TAG_MAP = "map";
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.pager);
        // Uses the support fragment manager, which the adapter uses to create and keep the tab
        // pages.
        pager.setAdapter(new FragmentsSwipeAdapter(getSupportFragmentManager()));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab positions follow the order added here: History is 0 and Summary is 1.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_history).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_summary).setTabListener(this));
        // This listener and onTabSelected keep the tabs and the pager in step both ways.
        // Re-selecting the page that is already current causes no further change, so the two do
        // not loop.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        final FragmentManager fm = getSupportFragmentManager();
        // Runs only on the first creation. After recreation the fragment manager restores the
        // tagged map itself, and adding it again would create a second one.
        if (fm.findFragmentByTag(TAG_MAP) == null) {
            Fragment map = new MapViewFragment();
            // Added hidden, so the map stays alive behind the pager until the Map item shows it.
            fm.beginTransaction().add(R.id.fragment_container, map, TAG_MAP).hide(map).commit();
        }
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A nonzero count means an overlay is showing. A back press pops the entry, the
                // count returns to 0 and the pager is visible again.
                boolean overlay = fm.getBackStackEntryCount() > 0;
                pager.setVisibility(overlay ? View.GONE : View.VISIBLE);
                findViewById(R.id.fragment_container).setVisibility(overlay ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_map) {
            // The map already lives in the container, so it is shown rather than added. Popping
            // its back-stack entry hides it again.
            showOverlay(getSupportFragmentManager().findFragmentByTag(TAG_MAP), false);
        } else if (id == R.id.action_parking) {
            // A new parking fragment is built on every selection. Popping its entry removes it.
            showOverlay(new ParkingSpotsFragment(), true);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SenseUsageSettings.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, SenseUsageAbout.class));
        } else {
            // Unhandled items go to the superclass, whose result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * add chooses between adding a new fragment and showing one that already lives in the
     * container.
     */
    private void showOverlay(Fragment fragment, boolean add) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops any overlay already showing before the new one is added, so selecting Map while
        // Parking spots is open replaces it instead of stacking entries.
        fm.popBackStackImmediate();
        FragmentTransaction transaction = fm.beginTransaction();
        if (add) {
            transaction.add(R.id.fragment_container, fragment);
        } else {
            transaction.show(fragment);
        }
        // Placing the transaction on the back stack lets back undo it, which hides the map or
        // removes the parking fragment.
        transaction.addToBackStack(null).commit();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Moving the pager fires onPageSelected, which re-selects this same tab and ends there.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}

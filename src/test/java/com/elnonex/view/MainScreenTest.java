/*
 * Starts MainActivity under Robolectric and checks its navigation. There are two action-bar tabs
 * mirrored by a ViewPager, and menu items that swap the pager for the map or the parking spots
 * fragment, or start the settings and about activities. Fragment changes are committed on the main
 * looper, so each menu action is followed by idling it before any state is checked.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.elnonex.view.activities.MainActivity;
import com.elnonex.view.activities.MainCallbackImpl;
import com.elnonex.view.activities.SenseUsageAbout;
import com.elnonex.view.activities.SenseUsageSettings;
import com.elnonex.view.fragments.HistoryFragment;
import com.elnonex.view.fragments.MapViewFragment;
import com.elnonex.view.fragments.ParkingSpotsFragment;
import com.elnonex.view.fragments.SummaryFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends AppHarness {
    @Test
    public void launcherShowsHistoryAndSummaryTabs() {
        // The application instance must be a MainCallbackImpl.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainCallbackImpl);
        MainActivity activity = startMain();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("History", bar.getTabAt(0).getText());
        assertEquals("Summary", bar.getTabAt(1).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // instantiateItem is called directly, so the fragment types are checked without scrolling
        // the pager.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof HistoryFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof SummaryFragment);

        // Selecting a tab must move the pager to the same index.
        bar.setSelectedNavigationItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void menuOpensMapParkingSettingsAndAbout() {
        MainActivity activity = startMain();
        // The map fragment is created at startup under the tag "map" but stays hidden until the
        // map action.
        MapViewFragment map = (MapViewFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        assertTrue(map.isAdded() && map.isHidden());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.isHidden());
        // Showing the map sets the pager to GONE, which frees its layout space.
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_parking));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening parking hides the map again and puts a ParkingSpotsFragment into
        // fragment_container.
        assertTrue(map.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ParkingSpotsFragment);

        // Back pops the parking fragment and brings the pager back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // getNextStartedActivity consumes the intent, so the following check sees only the about
        // screen.
        assertEquals(SenseUsageSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(SenseUsageAbout.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

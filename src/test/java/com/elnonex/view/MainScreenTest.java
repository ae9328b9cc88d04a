package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.elnonex.view.activities.MainActivity;
import com.elnonex.view.activities.MainCallbackImpl;
import com.elnonex.view.fragments.HistoryFragment;
import com.elnonex.view.fragments.SummaryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends AppHarness {
    @Test
    public void launcherShowsHistoryAndSummaryTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainCallbackImpl);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("History", bar.getTabAt(0).getText());
        assertEquals("Summary", bar.getTabAt(1).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof HistoryFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof SummaryFragment);
    }
}

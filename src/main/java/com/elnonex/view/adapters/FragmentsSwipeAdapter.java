/*
 * Supplies a two-page swipe pager in which position 0 is the history fragment and position 1 is
 * the summary fragment.
 */
package com.elnonex.view.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elnonex.view.fragments.HistoryFragment;
import com.elnonex.view.fragments.SummaryFragment;

public class FragmentsSwipeAdapter extends FragmentStatePagerAdapter {

    /**
     * Both fragments are created once with the adapter, and getItem returns these same instances.
     * An index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
     */
    private Fragment[] fragments = {new HistoryFragment(), new SummaryFragment()};
    
    public FragmentsSwipeAdapter(FragmentManager fm) {
	super(fm);
    }

    @Override
    public Fragment getItem(int i) {
	return fragments[i];
    }

    @Override
    public int getCount() {
	return fragments.length;
    }

}

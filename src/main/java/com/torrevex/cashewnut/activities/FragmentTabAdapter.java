/*
 * Supplies tab pages to a ViewPager from a list. Fragments appear in the order they were added, so
 * position 0 is the first addFragment call.
 */
package com.torrevex.cashewnut.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * the pager adapter class that returns the fragment for a specific tab position
 */
final class FragmentTabAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * If a fragment is added after the adapter is set on a pager, the pager sees the new count
     * only after notifyDataSetChanged. getItem beyond the list size throws
     * IndexOutOfBoundsException.
     */
    public final void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }
}

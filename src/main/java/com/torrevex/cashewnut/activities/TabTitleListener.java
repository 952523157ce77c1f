/*
 * Keeps the activity title in step with the selected page of the main tabs pager; the scroll
 * callbacks are left empty.
 */
package com.torrevex.cashewnut.activities;

import android.support.v4.view.ViewPager;

import net.torrevex.aqua.life.R;

final class TabTitleListener implements ViewPager.OnPageChangeListener {
    final MainTabsActivity activity;

    TabTitleListener(MainTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageSelected(int position) {
        // Page 0 shows the app name, page 1 the groups title and page 2 the contacts title. Any
        // other position leaves the current title unchanged.
        switch (position) {
            case 0:
                activity.setTitle(activity.getString(R.string.app_name));
            break;
            case 1:
                activity.setTitle(activity.getString(R.string.diagnosis_Groups));
            break;
            case 2:
                activity.setTitle(activity.getString(R.string.contacts));
            break;
        }
    }
}

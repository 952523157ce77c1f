/*
 * Page-change listener for the gallery pager: selecting a page records that page's path as the
 * current attachment and titles the action bar with the one-based position. The scroll callbacks
 * do nothing.
 */
package com.torrevex.cashewnut.activities.list;

import android.support.v4.view.ViewPager;

final class ImageGalleryPageListener implements ViewPager.OnPageChangeListener {
    final ImageGalleryActivity galleryActivity;

    ImageGalleryPageListener(ImageGalleryActivity galleryActivity) {
        this.galleryActivity = galleryActivity;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageSelected(int index) {
        galleryActivity.attachmentPath = galleryActivity.pagerAdapter.imagePaths.get(index);
        // Index is zero-based, so index 2 with 5 paths shows 3 of 5.
        galleryActivity.getSupportActionBar().setTitle((index + 1) + " of " + galleryActivity.imagePaths.size());
    }
}

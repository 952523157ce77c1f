/*
 * Click handler that plays a gallery video by starting the ViewVideo activity with the file path
 * in the videoFilePath extra. The galleryActivity field holds the pager adapter, whose activity
 * field supplies the launching context.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Intent;
import android.view.View;

import com.torrevex.cashewnut.attachments.ViewVideo;

final class VideoOpenListener implements android.view.View.OnClickListener {
    final ImageGalleryActivity.ImagePagerAdapter galleryActivity;
    final String path;

    VideoOpenListener(ImageGalleryActivity.ImagePagerAdapter galleryActivity, String path) {
        this.galleryActivity = galleryActivity;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(galleryActivity.activity, ViewVideo.class);
        intent.putExtra("videoFilePath", path);
        galleryActivity.activity.startActivity(intent);
    }
}

/*
 * Opens ImageGalleryActivity for one media item of the profile screen's adapter, passing the
 * item's path and the profile's thread id as the "path" and "thread" extras.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Intent;
import android.view.View;

final class GalleryOpenListener implements View.OnClickListener {
    final ProfileActivity.MediaAdapter holder;
    /**
     * Position in holder.items; it is read on each click, so it reflects the list contents at
     * click time.
     */
    final int index;
    
    GalleryOpenListener(ProfileActivity.MediaAdapter holder, int index) {
        this.holder = holder;
        this.index = index;
    }
    
    public final void onClick(View view) {
        String path = this.holder.items.get(this.index);
        Intent intent = new Intent(this.holder.profileActivity, ImageGalleryActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("thread", this.holder.profileActivity.threadId);
        this.holder.profileActivity.startActivity(intent);
    }
}

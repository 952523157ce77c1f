/*
 * Builds a preview bitmap for one gallery file, shows it in the given ImageView and passes it to
 * ConversationViewActivity.cacheBitmap under the same path. Images are decoded downsampled and
 * turned upright by their EXIF orientation; videos get a system mini thumbnail and a visible
 * play-icon overlay. Any failure is logged and the image view is not updated.
 */
package com.torrevex.cashewnut.activities.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

final class ImageThumbnailLoader implements Runnable {
    final ImageGalleryActivity galleryActivity;
    final String path;
    final ImageView videoIconView;
    final ImageView imageView;

    ImageThumbnailLoader(ImageGalleryActivity galleryActivity, String path, ImageView videoIconView, ImageView imageView) {
        this.galleryActivity = galleryActivity;
        this.path = path;
        this.videoIconView = videoIconView;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // inSampleSize 4 decodes a quarter of the width and height, so a 4000x3000 photo becomes
        // 1000x750, a sixteenth of the pixels.
        options.inSampleSize = 4;
        try {
            Bitmap bitmap = null;
            // The choice reads galleryActivity.mimeType, the shared field last written by the
            // attachment loader, not a type derived from this path.
            if (AttachmentTypes.isImage(galleryActivity.mimeType)) {
                int orientation = new ExifInterface(path).getAttributeInt("Orientation", android.media.ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap sourceBitmap = android.graphics.BitmapFactory.decodeFile(path, options);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The rotated bitmap is encoded to PNG in memory and decoded again, so the bitmap
                // shown and cached is a new decode of the rotated pixels.
                BitmapRotator.rotate(sourceBitmap, orientation).compress(android.graphics.Bitmap.CompressFormat.PNG, 90, stream);
                bitmap = android.graphics.BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
                videoIconView.setVisibility(View.GONE);
            } else if (AttachmentTypes.isVideo(galleryActivity.mimeType)) {
                videoIconView.setVisibility(View.VISIBLE);
                // createVideoThumbnail can return null for an unreadable video; compress then
                // throws and the catch logs it.
                Bitmap sourceBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                sourceBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 70, stream);
                bitmap = android.graphics.BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
            }
            // When the type is neither image nor video, bitmap stays null, which clears the view
            // and hands null to the cache.
            imageView.setImageBitmap(bitmap);
            ConversationViewActivity.cacheBitmap(path, bitmap);
        } catch (Exception exception) {
            Logger.log(ImageGalleryActivity.TAG + exception.getMessage());
        }
    }
}

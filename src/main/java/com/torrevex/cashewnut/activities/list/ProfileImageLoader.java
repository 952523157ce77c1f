/*
 * Decodes a preview bitmap for one profile media path, places it in an ImageView and passes it to
 * ConversationViewActivity.cacheBitmap under that path. Images are read at reduced size and turned
 * upright by their EXIF orientation; videos use a system mini thumbnail. Errors such as a null
 * video thumbnail are logged before any view is changed.
 */
package com.torrevex.cashewnut.activities.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Builds the preview for one profile media item. The image or video choice reads the MIME type of
 * the item's own path.
 */
final class ProfileImageLoader implements Runnable {
    final ProfileActivity profileActivity;
    final String path;
    final ImageView imageView;

    ProfileImageLoader(ProfileActivity profileActivity, String path, ImageView imageView) {
        this.profileActivity = profileActivity;
        this.path = path;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // inSampleSize 4 keeps one pixel per 4x4 block, so a 3200x2400 image decodes to 800x600.
        options.inSampleSize = 4;
        try {
            Bitmap bitmap = null;
            if (AttachmentTypes.isImage(AttachmentTypes.getMimeType(path))) {
                int orientation = new ExifInterface(path).getAttributeInt("Orientation", android.media.ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap sourceBitmap = android.graphics.BitmapFactory.decodeFile(path, options);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The rotated image is encoded as PNG in memory and decoded again into a new
                // bitmap.
                BitmapRotator.rotate(sourceBitmap, orientation).compress(android.graphics.Bitmap.CompressFormat.PNG, 90, stream);
                bitmap = android.graphics.BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
            } else if (AttachmentTypes.isVideo(AttachmentTypes.getMimeType(path))) {
                Bitmap sourceBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                sourceBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 70, stream);
                bitmap = android.graphics.BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
            }
            // Both the label and the image depend on mediaPaths being non-empty; with an empty
            // list the label is hidden and the view keeps its previous image.
            if (profileActivity.mediaPaths.size() > 0) {
                profileActivity.mediaLabel.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            } else {
                profileActivity.mediaLabel.setVisibility(View.GONE);
            }
            // The cache call runs in both cases and receives null when the path is neither image
            // nor video.
            ConversationViewActivity.cacheBitmap(path, bitmap);
        } catch (Exception exception) {
            Logger.log(CashewnutActivity.TAG + exception.getMessage());
        }
    }
}
